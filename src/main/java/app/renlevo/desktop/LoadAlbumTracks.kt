/*
 * Loads an album's tracks through the client and appends them to the playback queue, doing nothing
 * when no client is set.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import kotlinx.coroutines.CoroutineScope

private class LoadAlbumTracks(
    private val appContext: AppContext,
    private val album: Album,
) {
    suspend fun runSuspending(scope: CoroutineScope) {
        val api = appContext.client ?: return
        // Any failure while loading becomes an empty list, so an error leaves the queue unchanged.
        val result = runCatching { api.loadAlbumWithTracks(album.id).second }.getOrDefault(emptyList())
        if (result.isNotEmpty()) appContext.playback.appendToQueue(result)
    }
}
