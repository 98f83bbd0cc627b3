/*
 * Wraps the controller's previous-track call as a no-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class PreviousRef2(
    receiver: PlaybackController,
) {

    val call: () -> Unit = { receiver.previous() }
}
