package app.renlevo.android.model

import app.renlevo.android.api.SubsonicClient
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Ids that stand for several server items: an album merged from editions is
 * `merged:<id>,<id>…`; any other id stands for itself.
 */
object SearchCategory {
    private const val MERGED_PREFIX = "merged:"

    /** The member ids of a merged id, or null for a plain one. */
    fun membersOf(id: String): List<String>? =
        id.takeIf { it.startsWith(MERGED_PREFIX) }?.removePrefix(MERGED_PREFIX)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }

    /** The server ids behind [id], one per request. */
    fun splitIds(id: String): List<String> = membersOf(id) ?: listOf(id)
}

/** Tells listeners that an album was starred or unstarred. */
object AlbumStarEvents {
    private val changeCount = MutableStateFlow(0)
    val changes: StateFlow<Int> = changeCount

    fun notifyChanged() {
        changeCount.value += 1
    }
}

object LoadGate {
    /** At most four lookups against the server run at once. */
    private val permits = Semaphore(4)

    suspend fun <T> withGate(block: suspend () -> T): T = permits.withPermit { block() }

    /**
     * One album out of the loaded [results] of its [members], under the merged [id]; its tracks
     * in member order. Null when no member loaded.
     */
    fun mergeMembers(
        id: String,
        results: List<Pair<Album, List<Track>>>,
        members: List<String>,
    ): Pair<Album, List<Track>>? {
        val first = results.firstOrNull()?.first ?: return null
        val tracks = results.flatMap { it.second }.distinctBy { it.id }
        val album = first.copy(
            id = id,
            songCount = tracks.size,
            duration = results.sumOf { it.first.duration ?: 0 }.takeIf { it > 0 },
            starredAt = results.firstNotNullOfOrNull { it.first.starredAt },
        )
        return album to tracks.also { check(members.isNotEmpty()) }
    }

    /** True when [error] means the server could not be reached, not that it refused. */
    fun isConnectivityFailure(error: Throwable): Boolean =
        generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }
            .any { it is UnknownHostException || it is SocketTimeoutException || it is java.net.ConnectException }
}

/** Reads many songs in pages with the empty search. */
class FetchBatch private constructor(private val count: Int, private val batchSize: Int) {
    /** One search3 page of songs. */
    data class Search(val query: String, val songCount: Int, val offset: Int)

    object Builder {
        fun of(count: Int, batchSize: Int): FetchBatch = FetchBatch(count, batchSize.coerceAtLeast(1))
    }

    /** Up to [count] songs of [folderId] (all folders when null), page by page. */
    suspend fun searchTracks(client: SubsonicClient, folderId: String?): List<Track> {
        val tracks = mutableListOf<Track>()
        var lastCount = -1
        while (shouldContinue(tracks.size, count, lastCount)) {
            val page = client.searchTracks(Search("", minOf(batchSize, count - tracks.size), tracks.size), folderId)
            lastCount = page.size
            tracks += page
            if (page.size < batchSize) break
        }
        return tracks.distinctBy { it.id }
    }

    companion object {
        /** Another page is wanted while fewer than [limit] arrived and the last page was not empty. */
        fun shouldContinue(size: Int, limit: Int, lastCount: Int): Boolean = size < limit && lastCount != 0
    }
}

/**
 * Servers give the same item ids in more than one form (upper or lower case, UUIDs with or without
 * hyphens); these helpers treat the forms as one id.
 */
object TrackIdSets {
    /** [id] first, then its other forms. */
    fun aliases(id: String): List<String> =
        listOf(id, id.lowercase(), id.replace("-", ""), id.lowercase().replace("-", "")).distinct()

    fun idSetOf(ids: Collection<String>): Set<String> = ids.flatMapTo(HashSet()) { aliases(it) }

    /** The candidate that is [id] in another form, or null. */
    fun bestMatch(id: String, candidates: List<String>): String? {
        val forms = aliases(id).toSet()
        return candidates.firstOrNull { it == id } ?: candidates.firstOrNull { candidate -> aliases(candidate).any { it in forms } }
    }

    /** The playlist id in its other form, or null when it has none. */
    fun alternatePlaylistId(id: String): String? = aliases(id).drop(1).firstOrNull()
}

object AlbumEditCallbacks {
    /** The songs a playlist holds, as read from the server for editing. */
    data class Selection(
        val playlistId: String,
        val knownTrackIds: List<String>,
        val serverSongCount: Int?,
        val undecodableSongCount: Int,
        val truncated: Boolean,
    )
}
