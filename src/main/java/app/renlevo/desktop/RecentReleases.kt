package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.SinglesResult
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
 * The Recently Released page: the newest releases by release date (the Albums tab), and the songs
 * of the newest of them that are singles (the Singles tab).
 */
internal class RecentReleases(
    private val scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    /** The music folders the library is narrowed to; empty for all. */
    private val musicFolderIds: () -> List<String>,
) {
    /** The newest releases; [limited] when more than [SCAN_LIMIT] exist. */
    data class Releases(
        val albums: List<Album> = emptyList(),
        val limited: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
        val loaded: Boolean = false,
    )

    /** The singles found among the releases: their songs, how many there were and how many failed. */
    data class Singles(
        val tracks: List<Track> = emptyList(),
        val candidates: Int = 0,
        val failed: Int = 0,
        val limited: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
        val loaded: Boolean = false,
    ) {
        /** The singles as the page shows them; with [unplayedOnly] only songs never played. */
        fun result(unplayedOnly: Boolean): SinglesResult? = if (!loaded) null else
            SinglesResult(if (unplayedOnly) tracks.filter { (it.playCount ?: 0) == 0 } else tracks, candidates, failed, limited)
    }

    private val releaseState = MutableStateFlow(Releases())
    val releases: StateFlow<Releases> = releaseState.asStateFlow()

    private val singleState = MutableStateFlow(Singles())
    val singles: StateFlow<Singles> = singleState.asStateFlow()

    private var releaseJob: Job? = null
    private var singlesJob: Job? = null

    /** Loads the releases, unless they are loaded already and [force] is off. */
    fun loadReleases(force: Boolean = false) {
        val current = releaseState.value
        if (!force && (current.loaded || current.loading)) return
        releaseJob?.cancel()
        releaseState.update { it.copy(loading = true, error = null) }
        releaseJob = scope.launch {
            releaseState.value = try {
                fetchReleases().let { (albums, limited) -> Releases(albums, limited, loaded = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                releaseState.value.copy(loading = false, error = e.message ?: "The server did not answer.")
            }
        }
    }

    /** Scans the newest releases for singles, unless done already and [force] is off. */
    fun loadSingles(force: Boolean = false) {
        val current = singleState.value
        if (!force && (current.loaded || current.loading)) return
        singlesJob?.cancel()
        singleState.update { it.copy(loading = true, error = null) }
        singlesJob = scope.launch {
            singleState.value = try {
                val api = api()
                val (albums, limited) = releaseState.value.takeIf { it.loaded }?.let { it.albums to it.limited } ?: fetchReleases()
                val candidates = albums.filter(SinglesResult::isSingle)
                val (tracks, failed) = albumsTracks(api, candidates)
                Singles(tracks.distinctBy { it.id }, candidates.size, failed, limited, loaded = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                singleState.value.copy(loading = false, error = e.message ?: "The server did not answer.")
            }
        }
    }

    fun reset() {
        releaseJob?.cancel()
        singlesJob?.cancel()
        releaseState.value = Releases()
        singleState.value = Singles()
    }

    /** The newest [SCAN_LIMIT] releases, newest first, and whether more exist. */
    private suspend fun fetchReleases(): Pair<List<Album>, Boolean> {
        val found = api().loadAlbumList(AlbumCategory.BY_RELEASE_DATE, SCAN_LIMIT + 1, folderIds = musicFolderIds())
        return found.take(SCAN_LIMIT) to (found.size > SCAN_LIMIT)
    }

    private fun api(): SubsonicClient = client() ?: throw IllegalStateException("Not signed in to a server.")

    companion object {
        /** "Singles from the newest 300 releases." */
        const val SCAN_LIMIT = 300
    }
}

/** The songs of [albums], album by album; an album that fails to load is skipped and counted. */
internal suspend fun albumsTracks(api: SubsonicClient, albums: List<Album>): Pair<List<Track>, Int> {
    var failed = 0
    val tracks = albums.flatMap { album ->
        try {
            api.loadAlbumWithTracks(album.id).second
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed++
            emptyList()
        }
    }
    return tracks to failed
}
