/*
 * Suspending task like LoadTracksCoroutine, but built on context.fetchTracksWithFallback, which
 * also takes a count. A null result ends the task with no message and no change. A Missing result
 * reloads the playlist into the tracks state. Any other result is formatted with the flag set to
 * true and shown as a warning when a message comes back.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.MutableState
import app.renlevo.android.api.ErrorFormatter
import app.renlevo.android.api.LookupResult
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.ItemContext
import kotlinx.coroutines.CoroutineScope

internal class LoadTracksFallbackCoroutine(
    private val context: AppContext,
    private val item: TrackListState,
    private val index: Int,
    private val count: Int,
    private val tracks: MutableState<List<Track>>,
    private val notifier: ItemContext,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Item must be a PlaylistItem, or the cast throws.
        val playlist = (item as TrackListState.PlaylistItem).playlist()
        val outcome = context.fetchTracksWithFallback(
            playlist.id, tracks.getTrackList(), index, count,
        ) ?: return
        if (outcome != LookupResult.Missing) {
            ErrorFormatter.format(outcome, playlist.name, true)?.let { notifier.show(it, Icons.Filled.Warning) }
            return
        }
        // Reload the playlist from the server; keep the current list if there is
        // no client or the request fails.
        val refreshed = context.apiClient?.let { client ->
            runCatching { client.getPlaylistWithTracks(playlist.id).second }.getOrNull()
        } ?: tracks.getTrackList()
        tracks.setItems(refreshed)
    }
}
