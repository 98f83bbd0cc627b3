/*
 * Wraps the controller's next-track call as a no-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class NextRef2(
    receiver: PlaybackController,
) {

    val call: () -> Unit = { receiver.next() }
}
