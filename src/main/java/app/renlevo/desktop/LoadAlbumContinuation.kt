/*
 * Builds a coroutine block that fetches one album by id and passes it to onLoaded.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import kotlinx.coroutines.CoroutineScope

fun LoadAlbumContinuation(appState: AppState, onLoaded: (Album) -> Unit, albumId: String): suspend CoroutineScope.() -> Unit = task@{
    // With no client, the block returns without calling onLoaded.
    val api = appState.client ?: return@task
    val album = runCatching {
        // Because a thrown load error yields null, onLoaded is skipped on failure.
        api.loadAlbumWithTracks(albumId).first
    }.getOrNull()
    if (album != null) {
        onLoaded(album)
    }
}
