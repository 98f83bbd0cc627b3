package app.renlevo.android.model

/**
 * Notices a transcoded stream frozen mid-song: the position holds still for [freezeMs] well before
 * the end (within [endMarginMs] of it a hold is just the end arriving).
 */
class FreezeDetector(
    private val freezeMs: Long = 4000L,
    private val endMarginMs: Long = 5000L,
) {
    private var stillSinceMs: Long? = null

    /** Forgets the hold; called whenever the position moves. */
    fun reset() {
        stillSinceMs = null
    }

    /**
     * One poll while [playing]: [positionMs] now and [previousMs] at the last poll, in a song of
     * [durationMs]. True once the hold has lasted [freezeMs]; the watch then starts over.
     */
    fun isFrozen(playing: Boolean, positionMs: Long, previousMs: Long, durationMs: Long, nowMs: Long): Boolean {
        if (!playing || positionMs != previousMs || (durationMs > 0L && durationMs - positionMs <= endMarginMs)) {
            stillSinceMs = null
            return false
        }
        val since = stillSinceMs ?: nowMs.also { stillSinceMs = it }
        if (nowMs - since < freezeMs) return false
        stillSinceMs = null
        return true
    }
}
