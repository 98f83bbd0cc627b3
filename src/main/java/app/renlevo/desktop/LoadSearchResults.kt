/*
 * Fetches the playlist for a query string and starts a new playback queue with its tracks,
 * returning early without a client.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private class LoadSearchResults(
    private val appContext: AppContext,
    private val query: String,
) {
    suspend fun runSuspending(scope: CoroutineScope) {
        val api = appContext.client ?: return
        val result = runCatching { api.getPlaylistWithTracks(query).second }.getOrDefault(emptyList())
        // Failures become an empty list, and startQueue runs only when at least one track came
        // back.
        if (result.isNotEmpty()) appContext.playback.startQueue(result)
    }
}
