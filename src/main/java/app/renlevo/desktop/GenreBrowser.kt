package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Track
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Genres page and a genre's page: the server's genres; for one genre its albums (and the
 * artists credited on them) and its songs.
 */
internal class GenreBrowser(
    private val scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    /** The music folders the library is narrowed to; empty for all. */
    private val musicFolderIds: () -> List<String>,
) {
    data class Genres(val genres: List<Genre> = emptyList(), val loading: Boolean = false, val error: String? = null)

    /**
     * One genre's page. [albumsPartial] is set when the server stopped answering after some
     * album pages, so the artist list may lack some.
     */
    data class Detail(
        val genre: Genre,
        val albums: List<Album> = emptyList(),
        val artists: List<Artist> = emptyList(),
        val albumsLoading: Boolean = true,
        val albumsPartial: Boolean = false,
        val tracks: List<Track> = emptyList(),
        val tracksLoading: Boolean = true,
        val tracksError: String? = null,
    )

    private val listState = MutableStateFlow(Genres())
    val genres: StateFlow<Genres> = listState.asStateFlow()

    private val detailState = MutableStateFlow<Detail?>(null)
    val detail: StateFlow<Detail?> = detailState.asStateFlow()

    private var listJob: Job? = null
    private var detailJobs = emptyList<Job>()

    /** Loads the genres the first time the page shows. */
    fun start() {
        val current = listState.value
        if (current.genres.isEmpty() && !current.loading && current.error == null) reload()
    }

    fun reload() {
        listJob?.cancel()
        listState.update { it.copy(loading = true, error = null) }
        listJob = scope.launch {
            listState.value = try {
                Genres(api().fetchGenres())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                listState.value.copy(loading = false, error = e.message ?: "The server did not answer.")
            }
        }
    }

    /** Shows genre [name]'s page, loading it unless it is the one shown. */
    fun open(name: String) {
        if (detailState.value?.genre?.name == name) return
        val genre = listState.value.genres.firstOrNull { it.name == name } ?: Genre(name)
        detailJobs.forEach { it.cancel() }
        detailState.value = Detail(genre)
        detailJobs = listOf(loadAlbums(genre), loadTracks(genre))
    }

    /** Loads the open genre's songs again. */
    fun retryTracks() {
        val genre = detailState.value?.genre ?: return
        detailState.update { it?.copy(tracksLoading = true, tracksError = null) }
        detailJobs = detailJobs + loadTracks(genre)
    }

    fun reset() {
        listJob?.cancel()
        detailJobs.forEach { it.cancel() }
        listState.value = Genres()
        detailState.value = null
    }

    private fun loadAlbums(genre: Genre) = scope.launch {
        val albums = mutableListOf<Album>()
        var partial = false
        try {
            val api = api()
            val folders = musicFolderIds()
            while (true) {
                val page = try {
                    api.loadAlbumList(AlbumCategory.BY_GENRE, PAGE, albums.size, genre = genre.name, folderIds = folders)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    partial = true
                    break
                }
                albums += page
                if (page.size < PAGE) break
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            partial = true
        }
        detailState.update {
            it?.takeIf { d -> d.genre == genre }
                ?.copy(albums = albums, artists = creditedArtists(albums), albumsLoading = false, albumsPartial = partial)
                ?: it
        }
    }

    private fun loadTracks(genre: Genre) = scope.launch {
        val next = try {
            Result.success(api().fetchTracksPaged(genre.name, musicFolderId = musicFolderIds()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        detailState.update { d ->
            if (d?.genre != genre) return@update d
            next.fold(
                { d.copy(tracks = it, tracksLoading = false, tracksError = null) },
                { d.copy(tracksLoading = false, tracksError = it.message ?: "The server did not answer.") },
            )
        }
    }

    private fun api(): SubsonicClient = client() ?: throw IllegalStateException("Not signed in to a server.")

    companion object {
        private const val PAGE = 500

        /**
         * The artists credited on [albums], each once (by id, else by name), in the order their
         * first album comes; each with the number of its albums here and its first album's cover.
         */
        fun creditedArtists(albums: List<Album>): List<Artist> {
            val found = LinkedHashMap<String, Artist>()
            for (album in albums) {
                for (credit in album.creditLine) {
                    val key = credit.id ?: credit.name.lowercase()
                    val known = found[key]
                    found[key] = known?.copy(albumCount = (known.albumCount ?: 0) + 1)
                        ?: Artist(credit.id ?: "", credit.name, albumCount = 1, coverArtId = album.coverArtId)
                }
            }
            return found.values.toList()
        }
    }
}
