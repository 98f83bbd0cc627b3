/*
 * Wraps an AppContext as a no-argument function whose call cancels its sleep timer.
 */
package app.renlevo.desktop

private class CancelSleepTimerRef(private val receiver: AppContext) : () -> Unit {
    fun cancelSleepTimer() {
        receiver.cancelSleepTimer()
    }

    override fun invoke() {
        cancelSleepTimer()
    }
}
