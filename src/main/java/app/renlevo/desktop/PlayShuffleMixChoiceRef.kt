/*
 * Turns the context's playShuffleMixChoice into an Int callback that passes the given index on
 * unchanged.
 */
package app.renlevo.desktop

internal class PlayShuffleMixChoiceRef(private val receiver: AppContext) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    playShuffleMixChoice(p1)
  }

  fun playShuffleMixChoice(index: Int) {
    receiver.playShuffleMixChoice(index)
  }
}
