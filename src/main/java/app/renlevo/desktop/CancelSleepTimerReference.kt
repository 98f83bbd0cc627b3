/*
 * Adapts AppContext.cancelSleepTimer into a no-argument function value; invoke only forwards the
 * call.
 */
package app.renlevo.desktop

internal class CancelSleepTimerReference(private val receiver: AppContext) :
    Function0<Unit> {
  fun cancelSleepTimer2() = receiver.cancelSleepTimer()

  override operator fun invoke() = cancelSleepTimer2()
}
