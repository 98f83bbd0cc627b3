package app.renlevo.android.model

/**
 * When a play counts as a listen: after a share of the song, in percent, or after four minutes,
 * whichever comes first.
 */
object ScrobbleThreshold {
    /** From a quarter to nine tenths of the song. */
    val PERCENT_RANGE = 25..90

    /** Four minutes of a long piece count whatever share is set. */
    const val ENOUGH_MS = 240_000L

    /** The share held to [PERCENT_RANGE]. */
    fun coerce(percent: Int): Int = percent.coerceIn(PERCENT_RANGE.first, PERCENT_RANGE.last)

    /** True when the song's length is known, which a scrobble needs. */
    fun hasUsableDuration(durationMs: Long?): Boolean = durationMs != null && durationMs > 0

    /** True once [elapsedMs] of a song [durationMs] long reaches [percent] of it, or four minutes. */
    fun isMet(elapsedMs: Long, durationMs: Long?, percent: Int): Boolean {
        if (durationMs == null || !hasUsableDuration(durationMs)) return false
        return elapsedMs * 100 >= durationMs * coerce(percent) || elapsedMs >= ENOUGH_MS
    }
}
