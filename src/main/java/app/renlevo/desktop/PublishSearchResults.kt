/*
 * Fetches the playlist for a query string and appends its tracks to the playback queue, returning
 * early without a client.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private class PublishSearchResults(
    private val appContext: AppContext,
    private val query: String,
) {
    suspend fun runSuspending(scope: CoroutineScope) {
        val api = appContext.client ?: return
        val result = runCatching { api.getPlaylistWithTracks(query).second }.getOrDefault(emptyList())
        // Failures become an empty list, and appendToQueue runs only when at least one track came
        // back.
        if (result.isNotEmpty()) appContext.playback.appendToQueue(result)
    }
}
