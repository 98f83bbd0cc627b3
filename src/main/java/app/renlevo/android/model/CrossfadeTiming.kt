package app.renlevo.android.model

/** Timing of the second deck that carries a song's tail through a crossfade. */
object CrossfadeTiming {
    /** How far ahead of the main player the deck is seeked, to cover the seek's own delay. */
    private const val SEEK_LEAD_MS = 100L

    /** The deck must be playing again within this long after its seek. */
    private const val STALL_MS = 1500L

    /** Away from the end, the deck runs this long in step before the fade begins. */
    private const val SETTLE_MS = 200L

    /** How long the deck may take to open, line up and settle before the crossfade is dropped. */
    fun timeoutMs(fadeDurationSec: Float): Long = 2000L + (fadeDurationSec * 500f).toLong()

    /** True once the deck has run in step long enough; near the end there is no time to wait. */
    fun isSettled(msInStep: Long, nearEnd: Boolean): Boolean = nearEnd || msInStep >= SETTLE_MS

    /** The fade begins once the deck plays past the point it was seeked to. */
    fun canStartFade(moved: Boolean): Boolean = moved

    /** A deck that has not moved [STALL_MS] after its seek is given up. */
    fun hasStalled(moved: Boolean, msSinceSeek: Long): Boolean = !moved && msSinceSeek > STALL_MS

    /** Where to seek the deck, given the main player's position. */
    fun deckTarget(mainPositionMs: Long): Long = mainPositionMs + SEEK_LEAD_MS
}
