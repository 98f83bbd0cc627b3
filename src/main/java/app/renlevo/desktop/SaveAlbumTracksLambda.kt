/*
 * Suspending function object that loads an album's tracks through appState.client and queues them
 * for download.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import kotlinx.coroutines.CoroutineScope

internal class SaveAlbumTracksLambda(
  private val appState: AppState,
  private val album: Album,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val subsonicClient = appState.client
    if (subsonicClient == null) {
      return
    }
    val tracks =
      subsonicClient
        .runCatching { loadAlbumWithTracks(album.id).second }
        .getOrDefault(emptyList())
    // An empty list, from a failed load or an empty album, starts no download.
    if (tracks.isNotEmpty()) {
      appState.downloads().downloadTracks(tracks)
    }
  }
}
