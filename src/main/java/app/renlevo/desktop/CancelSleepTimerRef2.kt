/*
 * Wraps the app state's sleep-timer cancel as a no-argument function value.
 */
package app.renlevo.desktop

/** Delegates to [receiver]. */
private class CancelSleepTimerRef2(
    private val receiver: AppState,
) : () -> Unit {
    override operator fun invoke() = receiver.cancelSleepTimer()
}
