package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.data.MediaSetBuilder
import app.renlevo.desktop.data.PlaylistMerger
import kotlinx.coroutines.CoroutineScope

/**
 * Merges the playlists with the registered ids via [PlaylistMerger],
 * resolves their track ids through [PlaylistMerger.loadIds], and
 * republishes the result combined with the list built by [MediaSetBuilder].
 */
internal class PlaylistSyncTask(
    private val playlists: List<Playlist>,
    private val appContext: AppContext,
    private val api: SubsonicClient,
) {

    /**
     * Merge, resolve ids, and republish.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // Playlists are merged against the ids currently registered in the playlist registry.
        val merged = PlaylistMerger.merge(playlists, appContext.playlistRegistry().byId().keys)
        val idFetcher = PlaylistTrackIdsFetcher(scope, api)
        // Each playlist's ids go through the fetcher, which yields null on any failure.
        val resolved = appContext.playlistMerger().loadIds(merged) { idFetcher.runSuspend(it) }
        // The library-derived list is rebuilt on every sync, then combined with the resolved
        // playlists before publishing.
        appContext.playlistsFlow().value =
            MediaSetBuilder.build(appContext.libraryRepository().items().value)
                .let { PlaylistMerger.mergeResolved(resolved, it) }
    }
}
