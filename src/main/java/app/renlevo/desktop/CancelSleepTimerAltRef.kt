/*
 * Adapts an AppContext to a no-argument function that cancels its sleep timer.
 */
package app.renlevo.desktop

private class CancelSleepTimerAltRef(private val receiver: AppContext) : () -> Unit {
    fun cancelSleepTimer() {
        receiver.cancelSleepTimer()
    }

    override fun invoke() {
        cancelSleepTimer()
    }
}
