package app.renlevo.android.model

/**
 * A steady playhead for display. It is anchored at a position and a clock time and runs with the
 * clock; engine readings that stay close to it are smoothed over, one that strays further (a
 * seek, a stall, a pause) re-anchors it there.
 */
class PlayheadClock(private val toleranceMs: Long = 250L) {
    private var anchorPositionMs: Long? = null
    private var anchorAtMs = 0L
    private var lastShownMs: Long? = null

    /**
     * Anchors at [positionMs] (null forgets the anchor) at clock time [nowMs]. A [trackChanged]
     * anchor also forgets what was last shown.
     */
    fun anchor(positionMs: Long?, nowMs: Long, trackChanged: Boolean = false) {
        anchorPositionMs = positionMs
        anchorAtMs = nowMs
        if (trackChanged || positionMs == null) lastShownMs = positionMs
    }

    /** The playhead for the engine reading [rawPositionMs] at [nowMs]; null while nothing is [loaded]. */
    fun update(rawPositionMs: Long, nowMs: Long, loaded: Boolean): Long? {
        if (!loaded) {
            anchorPositionMs = null
            lastShownMs = null
            return null
        }
        val anchor = anchorPositionMs
        val expected = anchor?.let { it + (nowMs - anchorAtMs) }
        val shown = if (expected == null || kotlin.math.abs(rawPositionMs - expected) > toleranceMs) {
            anchor(rawPositionMs, nowMs)
            rawPositionMs
        } else {
            expected
        }
        lastShownMs = shown
        return shown
    }
}
