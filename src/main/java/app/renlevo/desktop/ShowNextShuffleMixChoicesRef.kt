/*
 * Wraps the context's showNextShuffleMixChoices as a no-argument function that forwards every call
 * to it.
 */
package app.renlevo.desktop

internal class ShowNextShuffleMixChoicesRef(private val receiver: AppContext) : Function0<Unit> {
  override fun invoke() {
    showNextShuffleMixChoices()
  }

  fun showNextShuffleMixChoices() {
    receiver.showNextShuffleMixChoices()
  }
}
