/*
 * Reloads a playlist from the server when a flow emits its id, but only while that playlist is the
 * top entry of the track-list stack. While appContext.refreshPending is set, requests are only
 * tallied in count and nothing is fetched. A successful fetch caches the tracks, replaces the
 * stored membership on the IO dispatcher and marks the playlist refreshed. The index and items
 * states change only if the same playlist is still on top afterwards.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.renlevo.android.api.ServerIds
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class PlaylistRefreshCollector(
    private val list: SnapshotStateList<TrackListState>,
    private val appContext: AppContext,
    private val scope: CoroutineScope,
    private val count: MutableState<Int>,
    private val index: MutableState<Int>,
    private val items: MutableState<List<Track>>,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        refreshPlaylistTracks(value)
    }

    private suspend fun refreshPlaylistTracks(playlistId: String) {
        // Only refresh if the emitted playlist is the one currently on top.
        val shownId = (list.lastOrNull() as? TrackListState.PlaylistItem)?.playlist?.id
        // Also returns when the top entry is not a playlist item, since shownId is then null.
        if (!ServerIds.sameId(shownId, playlistId) || shownId == null) return
        if (appContext.refreshPending) {
            // A refresh is already pending: only count this request.
            count.value = count.value + 1
            return
        }
        val client = appContext.apiClient ?: return
        // Any failure from fetchPlaylist becomes null and ends the refresh quietly, leaving the
        // caches, the store and the view untouched.
        val fresh = scope.runCatching { client.fetchPlaylist(shownId) }.getOrNull() ?: return
        appContext.cacheTracks(fresh.tracks)
        // Persist membership.
        withContext(Dispatchers.IO) {
            appContext.playlistMembershipStore.replaceMembers(shownId, fresh.tracks.map { it.id })
        }
        appContext.markPlaylistRefreshed(shownId)
        // Re-check after the suspensions: only update the view if this playlist is
        // still showing.
        if ((list.lastOrNull() as? TrackListState.PlaylistItem)?.playlist?.id == shownId) {
            // index receives the fetched playlist's count of undecodable songs, not a list
            // position.
            index.value = fresh.undecodableSongCount
            items.value = appContext.trackListState.transform(fresh.tracks)
        }
    }
}
