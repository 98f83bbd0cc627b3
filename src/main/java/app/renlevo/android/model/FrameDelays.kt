package app.renlevo.android.model

/** How long each frame of an animated cover stays on screen. */
object FrameDelays {
    /** Frames that ask for this long or less are shown for [DEFAULT_MS] instead. */
    private const val MIN_MS = 10

    /** What a frame with no usable delay gets: ten frames a second. */
    private const val DEFAULT_MS = 100

    /**
     * The delay of a frame whose image declares [durationMs]. Animated GIFs often declare 0 or
     * 10 ms, meant as "as fast as usual"; drawn as declared they would race (or spin the
     * animation loop without pause), so they get [DEFAULT_MS].
     */
    fun toDelayMs(durationMs: Int): Int = if (durationMs <= MIN_MS) DEFAULT_MS else durationMs
}
