/*
 * Forwards each call of this no-argument callback to the context's toggleJukebox.
 */
package app.renlevo.desktop

internal class ToggleJukeboxRef(private val receiver: AppContext) : Function0<Unit> {
  override fun invoke() {
    toggleJukebox()
  }

  fun toggleJukebox() {
    receiver.toggleJukebox()
  }
}
