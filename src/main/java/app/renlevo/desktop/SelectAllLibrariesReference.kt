/*
 * Binds selectAllLibraries on one AppState into a no-argument function value.
 */
package app.renlevo.desktop

internal class SelectAllLibrariesReference(private val receiver: AppState) : Function0<Unit> {

	operator override fun invoke() {
		receiver.selectAllLibraries()
	}
}
