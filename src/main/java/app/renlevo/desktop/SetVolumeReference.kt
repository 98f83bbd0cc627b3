/*
 * Wraps PlaybackController.setVolume as a function of a Float, passing the value through
 * unchanged.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class SetVolumeReference(private val receiver: PlaybackController) :
    Function1<Float, Unit> {
  fun setVolume5(f: Float) = receiver.setVolume(f)

  override operator fun invoke(p1: Float) = setVolume5(p1)
}
