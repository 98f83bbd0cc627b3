/*
 * Adapts an AppContext to a no-argument function whose invocation calls its
 * startSleepTimerEndOfTrack.
 */
package app.renlevo.desktop

private class StartEndOfTrackMenuRef(private val receiver: AppContext) : () -> Unit {
    fun startSleepTimerEndOfTrack() {
        receiver.startSleepTimerEndOfTrack()
    }

    override fun invoke() {
        startSleepTimerEndOfTrack()
    }
}
