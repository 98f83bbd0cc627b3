package app.renlevo.desktop

import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.LibraryAggregator
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's starred artists, albums and songs. [refresh] asks the server (scoped to the selected
 * music folders); while offline the downloaded songs starred when last seen stand in, built by
 * [LibraryAggregator.buildSearchResults]. [toggle] stars or unstars at once, or queues the change
 * in the [SyncQueue] when the server can't be reached; the screens lay the queued changes over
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

    /** Items starred here whose server list has not been reloaded since: shown before it has. */
    private val stashState = MutableStateFlow(SearchResults())
    val stash: StateFlow<SearchResults> = stashState.asStateFlow()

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
                    stashState.value = SearchResults()
                }
                .onFailure { errorState.value = it.message ?: "Could not load your favorites." }
        }
        loadingState.value = false
    }

    fun toggleTrack(track: Track, star: Boolean) {
        if (star) stashState.value = stashState.value.let { it.copy(tracks = it.tracks.filterNot { t -> t.id == track.id } + track) }
        queue(FavoriteKind.SONG, track.id, star)
    }

    fun toggleAlbum(album: Album, star: Boolean) {
        if (star) stashState.value = stashState.value.let { it.copy(albums = it.albums.filterNot { a -> a.id == album.id } + album) }
        queue(FavoriteKind.ALBUM, album.id, star)
    }

    fun toggleArtist(artist: Artist, star: Boolean) {
        if (star) stashState.value = stashState.value.let { it.copy(artists = it.artists.filterNot { a -> a.id == artist.id } + artist) }
        queue(FavoriteKind.ARTIST, artist.id, star)
    }

    /**
     * Every change goes through the pending list first, so the screens show it at once; [send]
     * then delivers what waits, and whatever fails stays queued for the next try.
     */
    private fun queue(kind: FavoriteKind, id: String, star: Boolean) {
        syncQueue.queueFavorite(kind, id, star)
    }

    /** Sends the queued stars (unless offline) and reloads the list. */
    suspend fun send() {
        if (!offline()) syncQueue.flush()
        refresh()
    }

    private companion object {
        /** The star time given to downloaded songs known as starred (the record keeps none). */
        const val OFFLINE_STAR = "offline"
    }
}
