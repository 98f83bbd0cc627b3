/*
 * Adapts an AppContext to a one-Int function that passes that value to startSleepTimer as minutes.
 */
package app.renlevo.desktop

private class StartSleepTimerMenuRef(private val receiver: AppContext) : (Int) -> Unit {
    fun startSleepTimer(minutes: Int) {
        receiver.startSleepTimer(minutes)
    }

    override fun invoke(p1: Int) {
        startSleepTimer(p1)
    }
}
