package app.renlevo.desktop.system

import kotlin.math.abs

/**
 * Tells a seek apart from steady playback, so MPRIS sends `Seeked` only when the position jumped.
 * Clients extrapolate the position from the last `Position` they read and the playback status;
 * they need the signal exactly when that guess goes wrong.
 */
object MprisSeekAnchor {

    /** How far the position may stray from the extrapolated one before it counts as a jump. */
    const val TOLERANCE_MS = 1_500L

    /**
     * True when [next], published at [nowMs], is more than [TOLERANCE_MS] away from where [prev],
     * published at [prevNowMs], would have got to: moved on by the time passed while playing,
     * held still otherwise. No signal for the first state, nor when the track changed (the new
     * metadata already tells clients the position started over).
     */
    fun shouldNotify(prev: MprisPlayerState?, prevNowMs: Long, next: MprisPlayerState, nowMs: Long): Boolean {
        if (prev == null || next.trackId == null || prev.trackId != next.trackId) return false
        val elapsed = if (prev.status == MprisPlayerState.Status.PLAYING) (nowMs - prevNowMs).coerceAtLeast(0L) else 0L
        return abs(next.positionMs - (prev.positionMs + elapsed)) > TOLERANCE_MS
    }
}
