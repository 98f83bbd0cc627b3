/*
 * Wraps the controller's volume setter as a function taking the new Float value.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class VolumeSetterRef(
    receiver: PlaybackController,
) {

    val call: (Float) -> Unit = { value -> receiver.setVolume(value) }
}
