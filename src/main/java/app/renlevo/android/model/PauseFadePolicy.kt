package app.renlevo.android.model

/** Whether pause and resume fade, under the pause-fade [AppearanceSettings]. */
object PauseFadePolicy {
    /** A pause fades out when fading is on, something plays, and the output is local. */
    fun fadeOnPause(settings: AppearanceSettings, playing: Boolean, remote: Boolean): Boolean =
        settings.enabled && settings.durationSeconds > 0.0 && playing && !remote

    /**
     * A resume fades in when fading is on, the song had already started (a freshly loaded one
     * starts at full volume), and the output is local.
     */
    fun fadeOnResume(settings: AppearanceSettings, started: Boolean, remote: Boolean): Boolean =
        settings.enabled && settings.durationSeconds > 0.0 && started && !remote
}
