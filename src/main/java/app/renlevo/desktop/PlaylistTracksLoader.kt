/*
 * Fetches a playlist's tracks via getApiClient and passes a non-empty result to syncPlaylistTracks
 * on the app context.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import kotlinx.coroutines.CoroutineScope

internal class PlaylistTracksLoader(
    private val appContext: AppContext,
    private val playlist: Playlist,
) {
    suspend fun runWith(scope: CoroutineScope) {
        // Without an API client the load is skipped entirely.
        val api = appContext.getApiClient() ?: return
        // Load playlist tracks. Any failure → empty → nothing is passed on.
        val tracks = runCatching { api.getPlaylistWithTracks(playlist.id).second }
            .getOrDefault(emptyList())
        if (tracks.isNotEmpty()) appContext.syncPlaylistTracks(tracks)
    }
}
