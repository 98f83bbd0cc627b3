/*
 * Wraps the controller's stop-radio call as a no-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class StopRadioRef2(
    receiver: PlaybackController,
) {

    val call: () -> Unit = { receiver.stopRadio() }
}
