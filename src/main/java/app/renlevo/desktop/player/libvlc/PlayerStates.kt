package app.renlevo.desktop.player.libvlc

/**
 * Readings of `libvlc_state_t` (NothingSpecial 0, Opening 1, Buffering 2, Playing 3, Paused 4,
 * Stopped 5, Ended 6, Error 7).
 */
object PlayerStates {
    private const val OPENING = 1
    private const val BUFFERING = 2
    private const val PLAYING = 3
    private const val PAUSED = 4

    /** True while the player holds an open input that a `set_pause(0)` can resume. */
    fun hasInputToUncork(state: Int): Boolean = state in OPENING..PAUSED

    /** True once the output runs again after a resume. */
    fun isUncorked(state: Int): Boolean = state == PLAYING || state == BUFFERING
}
