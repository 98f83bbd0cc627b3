/*
 * Sleep timer: waits the given number of minutes, toggles playback off if it is playing, then
 * clears the timer's active flag and end time.
 */
package app.renlevo.desktop

internal class ResetAfterDelayLambda(
    private val minutes: Int,
    private val appContext: AppContext,
) {
    suspend operator fun invoke() {
        kotlinx.coroutines.delay(minutes * 60_000L)
        if (appContext.playback.playbackState.value.isPlaying) {
            appContext.playback.togglePlay()
        }
        appContext.sleepTimerActive.value = false
        appContext.sleepTimerEndsAt.value = null
    }
}
