/*
 * Binds switchToSavedServer on one AppState into a one-argument function that forwards each
 * SavedServer it receives.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.SavedServer

internal class SwitchServerReference(private val receiver: AppState) : Function1<SavedServer, Unit> {

	operator override fun invoke(p1: SavedServer) {
		receiver.switchToSavedServer(p1)
	}
}
