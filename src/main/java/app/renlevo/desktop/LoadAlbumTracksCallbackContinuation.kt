/*
 * Builds a coroutine block that fetches an album's tracks and reports them, with the album name,
 * through onLoaded.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

fun LoadAlbumTracksCallbackContinuation(appState: AppState, onLoaded: (List<Track>, String) -> Unit, album: Album): suspend CoroutineScope.() -> Unit = task@{
    val api = appState.client ?: return@task
    val tracks = runCatching {
        api.loadAlbumWithTracks(album.id).second
    }.getOrDefault(emptyList())
    onLoaded(tracks, album.name)
}
