/*
 * Adapts AppContext.startSleepTimerEndOfTrack into a no-argument function; invoke only forwards
 * the call.
 */
package app.renlevo.desktop

internal class StartSleepTimerEndOfTrackReference(private val receiver: AppContext) : Function0<Unit> {
  fun startSleepTimerEndOfTrack2() = receiver.startSleepTimerEndOfTrack()

  override operator fun invoke() = startSleepTimerEndOfTrack2()
}
