package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import kotlinx.coroutines.CoroutineScope

/**
 * The id fetcher passed to [PlaylistMerger.loadIds]: loads a playlist and
 * maps its tracks to ids in order. Any failure collapses to `null`.
 */
internal class PlaylistTrackIdsFetcher(
    private val scope: CoroutineScope,
    private val api: SubsonicClient,
) {

    /**
     * Resolves the playlist's tracks to ids in order (an empty list is a
     * valid empty playlist), or `null` on any failure.
     */
    suspend fun runSuspend(term: String): List<String>? = runCatching {
        // The second element of the pair is the track list. Ids keep playlist order.
        api.getPlaylistWithTracks(term).second.map { it.id }
    }.getOrNull()
}
