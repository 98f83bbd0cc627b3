package app.renlevo.android.model

/** What the player is doing, as the tray and the media controls tell it. */
enum class PlaybackStatus {
    IDLE,
    PLAYING,
    PAUSED;

    companion object {
        /** Nothing loaded is idle; a loaded track is playing, or paused when it is paused or stopped. */
        fun fromState(hasTrack: Boolean, isPlaying: Boolean, isPaused: Boolean): PlaybackStatus = when {
            !hasTrack -> IDLE
            isPlaying && !isPaused -> PLAYING
            else -> PAUSED
        }
    }
}
