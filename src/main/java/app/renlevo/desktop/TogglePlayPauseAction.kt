/*
 * Exposes the controller's play/pause toggle as a no-argument callback usable wherever a function
 * is expected.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

class TogglePlayPauseAction(
    private val controller: PlaybackController,
) : () -> Unit {

    override operator fun invoke() {
        controller.togglePlay()
    }
}
