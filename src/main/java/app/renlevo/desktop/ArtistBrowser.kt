package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.enrich.ArtistEnrichment
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistAlbumSort
import app.renlevo.android.model.ArtistSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.PlaybackController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Artists and Composers pages and an artist's page with its "All Songs" and "Appears On"
 * lists.
 */
internal class ArtistBrowser(
    private val scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    /** The music folders the library is narrowed to; empty for all. */
    private val musicFolderIds: () -> List<String>,
    /** Last.fm's biography and similar artists for a name, when Last.fm is set up. */
    private val enrichment: suspend (String) -> ArtistEnrichment?,
    /** Told after each load whether the library credits any composer. */
    private val onComposersFound: (Boolean) -> Unit,
) {
    data class Artists(val artists: List<Artist> = emptyList(), val loading: Boolean = false, val error: String? = null) {
        /** The artists credited as composers. */
        val composers: List<Artist> get() = artists.filter(::isComposer)
    }

    /** An artist's page. [similar] are library artists only; [topSongs] the server's most played. */
    data class Page(
        val artistId: String,
        val artist: Artist? = null,
        val albums: List<Album> = emptyList(),
        val loading: Boolean = true,
        val error: String? = null,
        val biography: String? = null,
        val imageUrl: String? = null,
        val topSongs: List<Track> = emptyList(),
        val similar: List<Artist> = emptyList(),
    )

    /** Every song of the artist's albums. [failedAlbums] counts the albums that did not load. */
    data class AllSongs(
        val tracks: List<Track> = emptyList(),
        val failedAlbums: Int = 0,
        val loading: Boolean = true,
        val error: String? = null,
    )

    /** Songs that credit the artist on other artists' albums; [truncated] when the search hit its cap. */
    data class AppearsOn(
        val tracks: List<Track> = emptyList(),
        val loading: Boolean = true,
        val error: String? = null,
        val truncated: Boolean = false,
    )

    /** Which list of the artist's page shows. */
    enum class SubPage { DETAIL, ALL_SONGS, APPEARS_ON }

    private val listState = MutableStateFlow(Artists())
    val artists: StateFlow<Artists> = listState.asStateFlow()

    /** The order of the Artists and Composers pages, for this run. */
    val sort = MutableStateFlow(ArtistSort.NAME)

    private val pageState = MutableStateFlow<Page?>(null)
    val page: StateFlow<Page?> = pageState.asStateFlow()

    private val allSongsState = MutableStateFlow<AllSongs?>(null)
    val allSongs: StateFlow<AllSongs?> = allSongsState.asStateFlow()

    private val appearsOnState = MutableStateFlow<AppearsOn?>(null)
    val appearsOn: StateFlow<AppearsOn?> = appearsOnState.asStateFlow()

    val subPage = MutableStateFlow(SubPage.DETAIL)

    /** The order of the artist's albums on its page and in its "All Songs", for this run. */
    val albumSort = MutableStateFlow(ArtistAlbumSort.NEWEST)

    private var listJob: Job? = null
    private var pageJob: Job? = null
    private var listJobs = emptyList<Job>()

    fun start() {
        val current = listState.value
        if (current.artists.isEmpty() && !current.loading && current.error == null) reload()
    }

    fun reload() {
        listJob?.cancel()
        listState.update { it.copy(loading = true, error = null) }
        listJob = scope.launch {
            listState.value = try {
                Artists(api().listDistinctArtists(musicFolderIds = musicFolderIds()))
                    .also { onComposersFound(it.composers.isNotEmpty()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                listState.value.copy(loading = false, error = e.message ?: "The server did not answer.")
            }
        }
    }

    /** Shows artist [id]'s page, loading it unless it is the one shown. */
    fun open(id: String) {
        subPage.value = SubPage.DETAIL
        if (pageState.value?.artistId == id && pageState.value?.error == null) return
        pageJob?.cancel()
        listJobs.forEach { it.cancel() }
        allSongsState.value = null
        appearsOnState.value = null
        pageState.value = Page(id)
        pageJob = scope.launch { pageState.value = loadPage(id) }
    }

    fun retryPage() {
        val id = pageState.value?.artistId ?: return
        pageState.value = null
        open(id)
    }

    /** Shows the artist's "All Songs", loading them the first time. */
    fun showAllSongs() {
        subPage.value = SubPage.ALL_SONGS
        if (allSongsState.value == null) loadAllSongs()
    }

    /** Shows the artist's "Appears On", loading it the first time. */
    fun showAppearsOn() {
        subPage.value = SubPage.APPEARS_ON
        if (appearsOnState.value == null) loadAppearsOn()
    }

    /** Back from a list to the artist's page; false when the page itself shows. */
    fun backToDetail(): Boolean {
        if (subPage.value == SubPage.DETAIL) return false
        subPage.value = SubPage.DETAIL
        return true
    }

    fun loadAllSongs() {
        val page = pageState.value ?: return
        allSongsState.value = AllSongs()
        listJobs = listJobs + scope.launch {
            allSongsState.value = try {
                val (tracks, failed) = albumsTracks(api(), page.albums)
                AllSongs(tracks, failed, loading = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AllSongs(loading = false, error = e.message ?: "The server did not answer.")
            }
        }
    }

    fun loadAppearsOn() {
        val artist = pageState.value?.artist ?: return
        appearsOnState.value = AppearsOn()
        listJobs = listJobs + scope.launch {
            appearsOnState.value = try {
                val hits = api().search(artist.name, artistCount = 0, albumCount = 0, songCount = APPEARS_ON_LIMIT, folderIds = musicFolderIds()).tracks
                AppearsOn(appearances(artist, hits), loading = false, truncated = hits.size >= APPEARS_ON_LIMIT)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppearsOn(loading = false, error = e.message ?: "The server did not answer.")
            }
        }
    }

    fun reset() {
        listJob?.cancel()
        pageJob?.cancel()
        listJobs.forEach { it.cancel() }
        listState.value = Artists()
        pageState.value = null
        allSongsState.value = null
        appearsOnState.value = null
        subPage.value = SubPage.DETAIL
    }

    private suspend fun loadPage(id: String): Page = try {
        val api = api()
        val (artist, albums) = api.getArtistDetail(id, musicFolderIds())
        coroutineScope {
            val info = async { runCatching { api.getArtistInfo(id) }.getOrNull() }
            val top = async { runCatching { api.loadTopSongs(artist.name, TOP_SONGS) }.getOrDefault(emptyList()) }
            val lastFm = async { runCatching { enrichment(artist.name) }.getOrNull() }
            val serverInfo = info.await()
            val known = listState.value.artists
            Page(
                artistId = id,
                artist = artist,
                albums = albums,
                loading = false,
                biography = serverInfo?.biography?.let(::htmlToText)?.takeIf { it.isNotBlank() }
                    ?: lastFm.await()?.biography?.let(::htmlToText)?.takeIf { it.isNotBlank() },
                imageUrl = serverInfo?.imageUrl?.takeIf { it.isNotBlank() },
                topSongs = top.await(),
                similar = similarInLibrary(serverInfo?.similarArtist.orEmpty(), lastFm.await()?.similarArtists.orEmpty(), known, id),
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Page(id, loading = false, error = e.message ?: "The server did not answer.")
    }

    private fun api(): SubsonicClient = client() ?: throw IllegalStateException("Not signed in to a server.")

    companion object {
        const val TOP_SONGS = 10

        /**
         * [tracks] (the songs of [albums], album by album) with the albums in [sort]'s order; each
         * album's songs keep their order, songs of no listed album come last.
         */
        fun orderedSongs(tracks: List<Track>, albums: List<Album>, sort: ArtistAlbumSort): List<Track> {
            val rank = sort.sorted(albums).withIndex().associate { (i, album) -> album.id to i }
            return tracks.withIndex()
                .sortedWith(compareBy({ rank[it.value.albumId] ?: Int.MAX_VALUE }, { it.index }))
                .map { it.value }
        }
        const val APPEARS_ON_LIMIT = 200

        fun isComposer(artist: Artist): Boolean = artist.roles.any { it.equals("composer", ignoreCase = true) }

        /**
         * The songs of [hits] that credit [artist] while the album is somebody else's: the artist
         * is among the song's credits (by id, else by name) but not the album artist.
         */
        fun appearances(artist: Artist, hits: List<Track>): List<Track> = hits.filter { track ->
            val credited = track.creditLine.any { c -> c.id?.let { it == artist.id } ?: c.name.equals(artist.name, ignoreCase = true) }
            val albumArtist = track.albumArtistId?.let { it == artist.id }
                ?: track.albumArtist?.equals(artist.name, ignoreCase = true)
                ?: (track.artistId == artist.id)
            credited && !albumArtist
        }.distinctBy { it.id }

        /**
         * The similar artists the library has: the server's list, then Last.fm's names matched
         * to [known] artists by name; each once and never the artist itself.
         */
        fun similarInLibrary(server: List<Artist>, lastFm: List<String>, known: List<Artist>, selfId: String): List<Artist> {
            val byName = known.associateBy { it.name.lowercase() }
            return (server + lastFm.mapNotNull { byName[it.lowercase()] })
                .filter { it.id != selfId && it.id.isNotEmpty() }
                .distinctBy { it.id }
        }

        /** [html] as plain text: tags dropped (a Last.fm "Read more" link with them), entities read. */
        fun htmlToText(html: String): String =
            html.replace(Regex("<a [^>]*>Read more[^<]*</a>\\.?", RegexOption.IGNORE_CASE), "")
                .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
                .replace(Regex("<[^>]+>"), "")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&")
                .trim()
    }
}

/**
 * Plays [artist]: the songs of all its albums, album by album (the newest first), or shuffled
 * with [shuffled]. Nothing happens when the server can't be reached or the artist has no songs.
 */
internal fun launchArtist(
    scope: CoroutineScope,
    appContext: AppContext,
    player: PlaybackController,
    artist: Artist,
    shuffled: Boolean = false,
) {
    scope.launch {
        val api = appContext.client ?: return@launch
        val tracks = runCatching {
            val albums = ArtistAlbumSort.NEWEST.sorted(api.getArtistDetail(artist.id, appContext.musicFolderIds()).second)
            albums.flatMap { api.loadAlbumWithTracks(it.id).second }
        }.getOrDefault(emptyList())
        if (tracks.isEmpty()) return@launch
        if (shuffled) player.playShuffled(tracks) else player.startQueue(tracks, 0)
    }
}
