/*
 * Binds toggleLibrary on one AppState, passing each String argument through unchanged.
 */
package app.renlevo.desktop

internal class ToggleLibraryReference(private val receiver: AppState) : Function1<String, Unit> {

	operator override fun invoke(p1: String) {
		receiver.toggleLibrary(p1)
	}
}
