/*
 * Fetches a playlist's tracks and appends them to the playback queue; a missing client, failed
 * load or empty playlist leaves the queue unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import kotlinx.coroutines.CoroutineScope

internal class PlaylistTracksUpdater(
    private val appContext: AppContext,
    private val playlist: Playlist,
) {
    suspend fun runWith(scope: CoroutineScope) {
        val api = appContext.client ?: return
        // Load playlist content and add its tracks.
        val tracks = runCatching { api.getPlaylistWithTracks(playlist.id).second }
            .getOrDefault(emptyList())
        if (tracks.isNotEmpty()) appContext.playback.appendToQueue(tracks)
    }
}
