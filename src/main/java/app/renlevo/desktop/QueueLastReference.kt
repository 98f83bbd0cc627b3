/*
 * Presents enqueueTracks as a one-argument function over a Track list, supplying the captured
 * player and notifier on each call.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.Notifier
import app.renlevo.desktop.player.PlaybackController

internal class QueueLastReference(
    private val player: PlaybackController,
    private val notifier: Notifier,
) : Function1<List<Track>, Unit> {
  fun queueLast(list: List<Track>) = enqueueTracks(player, notifier, list)

  override operator fun invoke(p1: List<Track>) = queueLast(p1)
}
