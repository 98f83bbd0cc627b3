/*
 * Builds a coroutine block that loads an album's tracks and stores them in appState.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import kotlinx.coroutines.CoroutineScope

fun LoadAlbumTracksContinuation(appState: AppState, album: Album): suspend CoroutineScope.() -> Unit = task@{
    val api = appState.apiClient ?: return@task
    val tracks = runCatching {
        api.loadAlbumWithTracks(album.id).second
    }.getOrDefault(emptyList())
    // A failed or empty load skips setAlbumTracks, so the tracks already stored stay unchanged.
    if (tracks.isNotEmpty()) {
        appState.setAlbumTracks(tracks)
    }
}
