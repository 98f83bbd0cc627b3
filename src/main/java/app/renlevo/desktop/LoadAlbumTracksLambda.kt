/*
 * Suspending function object that loads the album's tracks and hands them to playFrom with the
 * player and callback.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.desktop.player.PlaybackController
import app.renlevo.desktop.scenes.QueueMode
import kotlinx.coroutines.CoroutineScope

internal class LoadAlbumTracksLambda(
  private val appState: AppState,
  private val album: Album,
  private val player: PlaybackController,
  private val callback: (Int, QueueMode) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val subsonicClient = appState.subsonicClient
    // Returns before any network call when no client is set.
    if (subsonicClient == null) {
      return
    }
    // Keeps the pair's second element, and errors give an empty list.
    val tracks =
      subsonicClient
        .runCatching { loadAlbumWithTracks(album.id).second }
        .getOrDefault(emptyList())
    playFrom(appState, player, callback, tracks)
  }
}
