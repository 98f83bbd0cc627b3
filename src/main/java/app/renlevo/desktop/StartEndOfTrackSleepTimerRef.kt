/*
 * Exposes the app state's end-of-track sleep-timer start as a no-argument function.
 */
package app.renlevo.desktop

private class StartEndOfTrackSleepTimerRef(
    private val receiver: AppState,
) : () -> Unit {
    override operator fun invoke() = receiver.startSleepTimerEndOfTrack()
}
