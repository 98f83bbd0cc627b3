/*
 * Exposes the context's playHere as a no-argument callback that forwards each call.
 */
package app.renlevo.desktop

internal class PlayHereRef(private val receiver: AppContext) : Function0<Unit> {
  override fun invoke() {
    playHere()
  }

  fun playHere() {
    receiver.playHere()
  }
}
