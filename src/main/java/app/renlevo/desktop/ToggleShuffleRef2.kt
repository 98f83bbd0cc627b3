/*
 * Wraps the controller's shuffle toggle as a no-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class ToggleShuffleRef2(
    receiver: PlaybackController,
) {

    val call: () -> Unit = { receiver.toggleShuffle() }
}
