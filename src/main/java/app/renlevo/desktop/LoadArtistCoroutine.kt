/*
 * Finds an artist for the query and hands it to the callback, trying the downloaded library before
 * the server.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist
import app.renlevo.android.model.LibraryAggregator
import kotlinx.coroutines.CoroutineScope

class LoadArtistCoroutine(
    private val state: AppState,
    private val query: String,
    private val onLoaded: (Artist) -> Unit,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        // Try the local library first, then fall back to the server.
        if (state.hasCatalog()) {
            val downloaded = state.getDownloadedTracks()
            // Returning right after the callback stops the server lookup from running, so the
            // callback fires at most once; a null result falls through.
            LibraryAggregator.buildArtistWithAlbums(downloaded, query, state.loadArtistFacts())?.artist?.let { onLoaded(it); return }
        }
        // Any failure in the server call is swallowed, so with no API client or no result the
        // callback never runs.
        state.getApiClient()?.let { api -> runCatching { api.getArtistDetail(query).first }.getOrNull()?.let(onLoaded) }
    }
}
