package app.renlevo.desktop

import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.LibraryAggregator
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's starred artists, albums and songs. [refresh] asks the server (scoped to the selected
 * music folders); while offline the downloaded songs starred when last seen stand in, built by
 * [LibraryAggregator.buildSearchResults]. Stars are changed through [LibraryActions]; the
 * Favorites screen lays the changes still queued in the [SyncQueue] and those of this session over
 * the list ([FavoriteStates.mergeResults]).
 */
class Favorites(
    private val clientProvider: () -> SubsonicClient?,
    private val syncQueue: SyncQueue,
    private val offline: () -> Boolean,
    private val folderIds: () -> List<String>,
    private val downloadedTracks: () -> List<Track>,
) {
    private val resultsState = MutableStateFlow<SearchResults?>(null)
    private val loadingState = MutableStateFlow(false)
    private val errorState = MutableStateFlow<String?>(null)

    /** What the server starred, as last loaded; null before the first load. */
    val results: StateFlow<SearchResults?> = resultsState.asStateFlow()
    val loading: StateFlow<Boolean> = loadingState.asStateFlow()
    val error: StateFlow<String?> = errorState.asStateFlow()

    /** The starred song ids seen last online, which the offline list starts from. */
    private var knownSongIds: Set<String> = emptySet()

    suspend fun refresh() {
        loadingState.value = true
        errorState.value = null
        val client = clientProvider()
        if (offline() || client == null) {
            val pending = syncQueue.getPendingFavorites().filter { it.kind == FavoriteKind.SONG }.associate { it.itemId to it.starred }
            val starred = downloadedTracks().map { track ->
                val isStarred = pending[track.id] ?: (track.id in knownSongIds)
                track.copy(starredAt = if (isStarred) track.starredAt ?: OFFLINE_STAR else null)
            }
            resultsState.value = LibraryAggregator.buildSearchResults(starred)
        } else {
            runCatching { client.getStarred(folderIds()) }
                .onSuccess {
                    resultsState.value = it
                    knownSongIds = it.tracks.map(Track::id).toSet()
                }
                .onFailure { errorState.value = it.message ?: "Could not load your favorites." }
        }
        loadingState.value = false
    }

    private companion object {
        /** The star time given to downloaded songs known as starred (the record keeps none). */
        const val OFFLINE_STAR = "offline"
    }
}
