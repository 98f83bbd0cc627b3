/*
 * Loads an album's tracks and hands them, with the album name, to the onLoaded callback; nothing
 * is called without a client or tracks.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class PlayAlbumCoroutine(
    private val appContext: AppContext,
    private val onLoaded: (List<Track>, startAlbumName: String?) -> Unit,
    private val album: Album,
) {
    suspend fun runWith(scope: CoroutineScope) {
        val api = appContext.client ?: return
        // A failed load yields an empty list.
        val tracks = runCatching { api.loadAlbumWithTracks(album.id).second }
            .getOrDefault(emptyList())
        if (tracks.isNotEmpty()) {
            onLoaded(tracks, album.name)
        }
    }
}
