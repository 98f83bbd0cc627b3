/*
 * Function value that forwards a minute count to the app state's sleep-timer start.
 */
package app.renlevo.desktop

private class StartSleepTimerRef(
    private val receiver: AppState,
) : (Int) -> Unit {
    override operator fun invoke(minutes: Int) = receiver.startSleepTimer(minutes)
}
