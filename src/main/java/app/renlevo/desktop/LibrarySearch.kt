package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Genre
import app.renlevo.android.model.LibraryAggregator
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.Lyric
import app.renlevo.desktop.scenes.SearchCategory
import app.renlevo.desktop.scenes.matchesAny
import kotlin.coroutines.cancellation.CancellationException

/**
 * The Search screen's answers: the server's search (scoped to the selected music folders), or,
 * while offline, the downloaded songs and the albums and artists they make up; the genres and
 * playlists named like the query; and the downloaded songs whose lyrics hold it.
 */
class LibrarySearch(
    private val clientProvider: () -> SubsonicClient?,
    private val offline: () -> Boolean,
    private val folderIds: () -> List<String>,
    private val downloadedTracks: () -> List<Track>,
    private val searchLyrics: (String) -> Map<String, String>,
) {
    private var genreCache: Pair<SubsonicClient, List<Genre>>? = null

    /** True when searches cover the downloaded songs only. */
    fun downloadsOnly(): Boolean = offline() || clientProvider() == null

    /** The artists, albums and songs matching [query]; nothing for a blank one. */
    suspend fun search(query: String): SearchResults {
        val q = query.trim()
        if (q.isEmpty()) return SearchResults()
        val client = clientProvider()
        if (offline() || client == null) return searchDownloads(q, downloadedTracks())
        return client.search(q, ARTISTS, ALBUMS, SONGS, folderIds = folderIds())
    }

    /** The server's genres whose name holds [query], loaded once per server (a failed or cancelled load is tried again). */
    suspend fun genres(query: String): List<Genre> {
        val q = query.trim()
        val client = clientProvider()
        if (q.isEmpty() || offline() || client == null) return emptyList()
        val all = genreCache?.takeIf { it.first === client }?.second
            ?: runCatching { client.fetchGenres() }.onSuccess { genreCache = client to it }.getOrElse { if (it is CancellationException) throw it else emptyList() }
        return all.filter { matchesAny(q, it.name) }.sortedBy { it.name.lowercase() }
    }

    /** The downloaded songs whose lyrics hold [query], with the line found, less those in [songs]. */
    fun lyricHits(query: String, songs: List<Track>): List<Lyric> {
        val lines = searchLyrics(query)
        if (lines.isEmpty()) return emptyList()
        val shown = songs.map(Track::id).toSet()
        return downloadedTracks().filter { it.id in lines && it.id !in shown }.map { Lyric(it, lines.getValue(it.id)) }
    }

    companion object {
        const val ARTISTS = 20
        const val ALBUMS = 40
        const val SONGS = 80

        /** Downloaded songs whose title, album or artist holds [query], and their albums and artists. */
        fun searchDownloads(query: String, tracks: List<Track>): SearchResults {
            val songs = tracks.filter { matchesAny(query, it.title, it.album, it.artist, it.albumArtist) }
            return SearchResults(
                artists = LibraryAggregator.buildArtists(songs).filter { matchesAny(query, it.name) },
                albums = LibraryAggregator.buildAlbums(songs).filter { matchesAny(query, it.name, it.artist) },
                tracks = songs.sortedBy { it.title.lowercase() },
            )
        }

        /** The playlists whose name or comment holds [query]. */
        fun playlists(query: String, playlists: List<Playlist>): List<Playlist> =
            if (query.isBlank()) emptyList() else playlists.filter { matchesAny(query, it.name, it.comment) }

        /** The result sections shown for [filter] (null: all), in screen order; lyric hits go with Songs. */
        internal fun sections(filter: SearchCategory?): List<SearchCategory> =
            SearchCategory.entries.filter { filter == null || it == filter }
    }
}
