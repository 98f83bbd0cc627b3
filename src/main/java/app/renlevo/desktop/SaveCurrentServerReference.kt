/*
 * Binds saveCurrentServer on one AppState into a no-argument function value.
 */
package app.renlevo.desktop

internal class SaveCurrentServerReference(private val receiver: AppState) : Function0<Unit> {

	operator override fun invoke() {
		receiver.saveCurrentServer()
	}
}
