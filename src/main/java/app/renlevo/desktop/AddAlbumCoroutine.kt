/*
 * Appends an album's tracks to the playback queue, skipping the append when no client exists or
 * loading yields nothing.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class AddAlbumCoroutine(
    private val appContext: AppContext,
    private val album: Album,
) {
    suspend fun runWith(scope: CoroutineScope) {
        val api = appContext.client ?: return
        // Cancellation is rethrown so the coroutine still stops; other failures become an empty
        // list.
        val tracks = runCatching { api.loadAlbumWithTracks(album.id).second }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        if (tracks.isNotEmpty()) {
            appContext.playback.appendToQueue(tracks)
        }
    }
}
