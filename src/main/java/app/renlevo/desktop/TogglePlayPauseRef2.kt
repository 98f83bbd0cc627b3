/*
 * Wraps the controller's play/pause toggle as a no-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class TogglePlayPauseRef2(
    receiver: PlaybackController,
) {

    val call: () -> Unit = { receiver.togglePlay() }
}
