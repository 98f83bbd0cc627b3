/*
 * Turns an AppContext into a no-argument function that forwards to startSleepTimerEndOfTrack.
 */
package app.renlevo.desktop

private class StartEndOfTrackRef(private val receiver: AppContext) : () -> Unit {
    fun startSleepTimerEndOfTrack() {
        receiver.startSleepTimerEndOfTrack()
    }

    override fun invoke() {
        startSleepTimerEndOfTrack()
    }
}
