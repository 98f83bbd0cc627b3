package app.renlevo.desktop

import androidx.compose.foundation.lazy.grid.LazyGridState
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSort
import app.renlevo.android.model.AlbumWithTracks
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
 * The albums the Albums screen shows: one of the server's album lists ([AlbumSort]), loaded page
 * by page as the grid reaches its end, or the server's album search while the filter holds text;
 * an album with its songs for the album page; and the albums of a record label.
 */
class AlbumsLibrary(
    private val scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    private val folderIds: () -> List<String>,
    private val pageSize: Int = 60,
) {
    data class State(
        val sort: AlbumSort = AlbumSort.NAME,
        val albums: List<Album> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
        val endReached: Boolean = false,
        val query: String = "",
        val searchLoading: Boolean = false,
        val searchResults: List<Album> = emptyList(),
    ) {
        val searching: Boolean get() = query.isNotBlank()

        /** What the grid shows: the search results while searching, the list otherwise. */
        val shown: List<Album> get() = if (searching) searchResults else albums
    }

    private val stateFlow = MutableStateFlow(State())
    val state: StateFlow<State> = stateFlow.asStateFlow()

    /** The grid's scroll position, kept while another page shows. */
    val gridState = LazyGridState()

    private var loadJob: Job? = null
    private var searchJob: Job? = null

    /** Loads the first page unless albums are loaded or loading already. */
    fun start() {
        val current = stateFlow.value
        if (current.albums.isNotEmpty() || current.loading || current.endReached) return
        load(reset = true)
    }

    fun setSort(sort: AlbumSort) {
        if (sort == stateFlow.value.sort) return
        loadJob?.cancel()
        stateFlow.update { State(sort = sort, query = it.query, searchResults = it.searchResults) }
        load(reset = true)
    }

    fun loadMore() {
        val current = stateFlow.value
        if (current.loading || current.endReached || current.error != null || current.searching) return
        load(reset = false)
    }

    fun retry() {
        val current = stateFlow.value
        if (current.loading) return
        stateFlow.update { it.copy(error = null) }
        load(reset = current.albums.isEmpty())
    }

    fun refresh() {
        loadJob?.cancel()
        stateFlow.update { it.copy(albums = emptyList(), endReached = false, error = null, loading = false) }
        load(reset = true)
    }

    fun reset() {
        loadJob?.cancel()
        searchJob?.cancel()
        stateFlow.value = State(sort = stateFlow.value.sort)
    }

    /** Searches the server's albums for [query] a moment after the typing stops; blank text ends it. */
    fun search(query: String) {
        searchJob?.cancel()
        stateFlow.update { it.copy(query = query, searchLoading = query.isNotBlank(), searchResults = if (query.isBlank()) emptyList() else it.searchResults) }
        if (query.isBlank()) return
        searchJob = scope.launch {
            delay(SEARCH_DELAY_MS)
            val api = client() ?: return@launch stateFlow.update { it.copy(searchLoading = false) }
            val found = runCatching {
                api.search(query.trim(), artistCount = 0, albumCount = SEARCH_LIMIT, songCount = 0, folderIds = folderIds()).albums
            }
            stateFlow.update { current ->
                if (current.query != query) current
                else current.copy(searchLoading = false, searchResults = found.getOrDefault(emptyList()), error = found.exceptionOrNull()?.let(::describe) ?: current.error)
            }
        }
    }

    /** The album [id] with its songs, in the server's order (disc, then track). */
    suspend fun album(id: String): AlbumWithTracks {
        val api = client() ?: error("Not signed in to a server.")
        val (album, tracks) = api.loadAlbumWithTracks(id)
        return AlbumWithTracks(album, tracks)
    }

    /**
     * Every album whose record labels include [label] (ignoring case), found by going through the
     * whole album list by name; [onProgress] gets the matches found so far after each page.
     */
    suspend fun albumsOfLabel(label: String, onProgress: (List<Album>) -> Unit = {}): List<Album> {
        val api = client() ?: error("Not signed in to a server.")
        val found = mutableListOf<Album>()
        var offset = 0
        while (true) {
            val page = api.loadAlbumList(AlbumSort.NAME.category, LABEL_PAGE, offset, folderIds = folderIds())
            found += page.filter { album -> album.labels.any { it.equals(label, ignoreCase = true) } }
            onProgress(found.toList())
            if (page.size < LABEL_PAGE) break
            offset += page.size
        }
        return found.distinctBy { it.id }
    }

    private fun load(reset: Boolean) {
        val api = client()
        if (api == null) {
            stateFlow.update { it.copy(loading = false, error = "Not signed in to a server.") }
            return
        }
        val sort = stateFlow.value.sort
        val offset = if (reset) 0 else stateFlow.value.albums.size
        stateFlow.update { it.copy(loading = true, error = null) }
        loadJob = scope.launch {
            val result = runCatching { api.loadAlbumList(sort.category, pageSize, offset, folderIds = folderIds()) }
            ensureActive()
            stateFlow.update { current ->
                if (current.sort != sort) return@update current
                result.fold(
                    onSuccess = { page ->
                        val merged = if (reset) page else (current.albums + page).distinctBy { it.id }
                        // A random list has no end of its own: one page is all it shows.
                        val last = page.size < pageSize || sort == AlbumSort.RANDOM
                        current.copy(albums = merged, loading = false, endReached = last, error = null)
                    },
                    onFailure = { current.copy(loading = false, error = describe(it)) },
                )
            }
        }
    }

    private fun describe(error: Throwable): String = error.message?.takeIf { it.isNotBlank() } ?: "Could not load the albums."

    private companion object {
        const val SEARCH_DELAY_MS = 300L
        const val SEARCH_LIMIT = 200
        const val LABEL_PAGE = 500
    }
}
