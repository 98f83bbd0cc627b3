/*
 * Exposes the controller's repeat cycling as a no-argument callback function object.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

class CycleRepeatAction(
    private val controller: PlaybackController,
) : () -> Unit {

    override operator fun invoke() {
        controller.cycleRepeat()
    }
}
