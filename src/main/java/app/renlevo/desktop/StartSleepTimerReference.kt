/*
 * Turns AppContext.startSleepTimer into a one-argument function; the Int goes through unchanged.
 */
package app.renlevo.desktop

internal class StartSleepTimerReference(private val receiver: AppContext) :
    Function1<Int, Unit> {
  fun startSleepTimer2(i: Int) = receiver.startSleepTimer(i)

  override operator fun invoke(p1: Int) = startSleepTimer2(p1)
}
