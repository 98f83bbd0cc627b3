/*
 * Float callback that passes its value unchanged to the playback controller's fraction-based seek.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

private class SeekFractionRef(private val receiver: PlaybackController) : (Float) -> Unit {
  override fun invoke(p1: Float) {
    receiver.seekToFraction(p1)
  }
}
