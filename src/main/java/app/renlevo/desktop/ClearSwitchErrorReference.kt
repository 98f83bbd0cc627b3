/*
 * Binds clearSwitchError on one AppState into a no-argument function value.
 */
package app.renlevo.desktop

internal class ClearSwitchErrorReference(private val receiver: AppState) : Function0<Unit> {

	operator override fun invoke() {
		receiver.clearSwitchError()
	}
}
