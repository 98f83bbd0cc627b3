/*
 * Wraps the context's dismissShuffleMixChoices as a no-argument function so it can be passed as a
 * callback.
 */
package app.renlevo.desktop

internal class DismissShuffleMixChoicesRef(private val receiver: AppContext) : Function0<Unit> {
  override fun invoke() {
    dismissShuffleMixChoices()
  }

  fun dismissShuffleMixChoices() {
    receiver.dismissShuffleMixChoices()
  }
}
