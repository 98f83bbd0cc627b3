package app.renlevo.desktop

import androidx.compose.foundation.lazy.LazyListState
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCollection
import app.renlevo.android.model.TrackSelection
import app.renlevo.desktop.scenes.ListViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The songs the Songs screen shows: every song of the music folders in scope, loaded page by
 * page (search3 with an empty query, [pageSize] songs at a time) as the list reaches its end; the
 * starred songs (one load) for the Favorites collection; and the server's search while the filter
 * field holds text.
 */
class SongsLibrary(
    private val scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    private val folderIds: () -> List<String>,
    private val pageSize: Int = 200,
) {
    data class State(
        val collection: TrackCollection = TrackCollection.ALL,
        val tracks: List<Track> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
        /** The last page came back short: there is nothing more to load. */
        val endReached: Boolean = false,
        val query: String = "",
        val searchLoading: Boolean = false,
        val searchResults: List<Track> = emptyList(),
    ) {
        val searching: Boolean get() = query.isNotBlank()
    }

    private val stateFlow = MutableStateFlow(State())
    val state: StateFlow<State> = stateFlow.asStateFlow()

    /** The list's scroll position, and the table's sort and the songs chosen (list and table share them): kept while another page shows. */
    val listState = LazyListState()
    val view = ListViewState()

    private var loadJob: Job? = null
    private var searchJob: Job? = null

    /** Loads the first page unless songs are loaded or loading already. */
    fun start(collection: TrackCollection) {
        val current = stateFlow.value
        if (current.collection == collection && (current.tracks.isNotEmpty() || current.loading || current.endReached)) return
        stateFlow.update { State(collection = collection, query = it.query, searchResults = it.searchResults) }
        load(reset = true)
    }

    fun setCollection(collection: TrackCollection) {
        if (collection == stateFlow.value.collection) return
        loadJob?.cancel()
        stateFlow.update { State(collection = collection, query = it.query, searchResults = it.searchResults) }
        load(reset = true)
        // Search results are shown through the collection's filter, so they stay.
    }

    /** The next page, when the list has more and nothing is loading. */
    fun loadMore() {
        val current = stateFlow.value
        if (current.loading || current.endReached || current.error != null) return
        load(reset = false)
    }

    /** Tries the failed load again: the page that failed, or the first one. */
    fun retry() {
        val current = stateFlow.value
        if (current.loading) return
        stateFlow.update { it.copy(error = null) }
        load(reset = current.tracks.isEmpty())
    }

    /** Loads again from the first page. */
    fun refresh() {
        loadJob?.cancel()
        stateFlow.update { it.copy(tracks = emptyList(), endReached = false, error = null, loading = false) }
        load(reset = true)
    }

    /** Forgets everything loaded (the server or the music folders changed). */
    fun reset() {
        loadJob?.cancel()
        searchJob?.cancel()
        stateFlow.value = State(collection = stateFlow.value.collection)
        view.selection = TrackSelection.Selection()
    }

    /** Searches the server for [query] a moment after the typing stops; blank text ends the search. */
    fun search(query: String) {
        searchJob?.cancel()
        stateFlow.update { it.copy(query = query, searchLoading = query.isNotBlank(), searchResults = if (query.isBlank()) emptyList() else it.searchResults) }
        if (query.isBlank()) return
        searchJob = scope.launch {
            delay(SEARCH_DELAY_MS)
            val api = client() ?: return@launch stateFlow.update { it.copy(searchLoading = false) }
            val found = runCatching {
                api.search(query.trim(), artistCount = 0, albumCount = 0, songCount = SEARCH_LIMIT, folderIds = folderIds()).tracks
            }
            stateFlow.update { current ->
                if (current.query != query) current
                else current.copy(searchLoading = false, searchResults = found.getOrDefault(emptyList()), error = found.exceptionOrNull()?.let(::describe) ?: current.error)
            }
        }
    }

    /** Songs picked at random from the whole library, for Shuffle All. */
    suspend fun randomSongs(count: Int = SHUFFLE_COUNT): List<Track> {
        val api = client() ?: return emptyList()
        return runCatching { api.getRandomSongs2(size = count, musicFolderIds = folderIds()) }.getOrDefault(emptyList())
    }

    private fun load(reset: Boolean) {
        val api = client()
        if (api == null) {
            stateFlow.update { it.copy(loading = false, error = "Not signed in to a server.") }
            return
        }
        val collection = stateFlow.value.collection
        val offset = if (reset) 0 else stateFlow.value.tracks.size
        stateFlow.update { it.copy(loading = true, error = null) }
        loadJob = scope.launch {
            val result = runCatching { fetch(api, collection, offset) }
            ensureActive()
            stateFlow.update { current ->
                if (current.collection != collection) return@update current
                result.fold(
                    onSuccess = { (page, last) ->
                        val merged = if (reset) page else (current.tracks + page).distinctBy { it.id }
                        current.copy(tracks = merged, loading = false, endReached = last, error = null)
                    },
                    onFailure = { current.copy(loading = false, error = describe(it)) },
                )
            }
        }
    }

    /** One page of [collection] from [offset], and whether it is the last. */
    private suspend fun fetch(api: SubsonicClient, collection: TrackCollection, offset: Int): Pair<List<Track>, Boolean> =
        when (collection) {
            TrackCollection.FAVORITES -> api.getStarred(folderIds()).tracks to true
            else -> {
                val page = api.search("", artistCount = 0, albumCount = 0, songCount = pageSize, songOffset = offset, folderIds = folderIds()).tracks
                page to (page.size < pageSize)
            }
        }

    private fun describe(error: Throwable): String = error.message?.takeIf { it.isNotBlank() } ?: "Could not load the songs."

    private companion object {
        const val SEARCH_DELAY_MS = 300L
        const val SEARCH_LIMIT = 200
        const val SHUFFLE_COUNT = 200
    }
}
