/*
 * Exposes PlaybackController.livePositionMs as a no-argument function returning a Long, read again
 * on each invoke.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class LivePositionReference(private val receiver: PlaybackController) :
    Function0<Long> {
  fun livePositionMs2(): Long = receiver.livePositionMs()

  override operator fun invoke(): Long = livePositionMs2()
}
