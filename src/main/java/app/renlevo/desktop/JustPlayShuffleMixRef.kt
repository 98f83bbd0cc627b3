/*
 * Turns the context's justPlayShuffleMix into a no-argument callback that calls it each time.
 */
package app.renlevo.desktop

internal class JustPlayShuffleMixRef(private val receiver: AppContext) : Function0<Unit> {
  override fun invoke() {
    justPlayShuffleMix()
  }

  fun justPlayShuffleMix() {
    receiver.justPlayShuffleMix()
  }
}
