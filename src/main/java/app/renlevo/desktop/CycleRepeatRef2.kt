/*
 * Zero-argument callback that forwards each call to the playback controller's repeat-cycling
 * method.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

private class CycleRepeatRef2(private val receiver: PlaybackController) : () -> Unit {
  override fun invoke() {
    receiver.cycleRepeat()
  }
}
