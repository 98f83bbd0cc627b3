package app.renlevo.android.model

import java.util.concurrent.CancellationException

/** Where listener figures and similar songs come from. */
enum class ListenerSource {
    LASTFM,
    LISTENBRAINZ,
    SERVER,
}

/** What is playing and queued, so similar songs already there are left out. */
data class PlaybackState(val queuedIds: Set<String> = emptySet()) {
    fun filterExcluded(tracks: List<Track>): List<Track> = tracks.filter { it.id !in queuedIds }
}

/**
 * The lookups a similar-songs pass can use; each is null when it is not available:
 * a search by title and artist, the server's similar songs by id, an artist's top songs, a
 * profile search led by a hint, and a last fallback.
 */
class CandidateSource(
    val search: (suspend (title: String, artist: String) -> List<Track>)?,
    val similar: (suspend (id: String) -> List<Track>)?,
    val topSongs: (suspend (artist: String) -> List<Track>)?,
    val profile: (suspend (positiveHint: String?) -> List<Track>)?,
    val fallback: (suspend () -> List<Track>)?,
)

enum class FetchStatus {
    Found,
    Empty,
    Failed,
}

class FetchException(val trackId: String) : Exception("Could not look up songs similar to $trackId.")

/** Resolves songs similar to a seed through the lookups of a [CandidateSource]. */
object SimilarityCache {
    /** The seed's title and artist, and which optional lookups the pass may use. */
    data class Key(val title: String?, val artist: String?, val useSearch: Boolean, val useFallback: Boolean)

    data class Outcome(val status: FetchStatus, val tracks: List<Track>)

    fun keyFor(track: Track, hasSearch: Boolean, hasFallback: Boolean): Key =
        Key(TrackTitleResolver.resolve(track), track.artist?.takeIf { it.isNotBlank() }, hasSearch, hasFallback)

    /**
     * Tries the lookups in turn (similar by id, search, the artist's top songs, the profile, then
     * up to [maxFallbackQueries] fallbacks) until one gives songs that are not excluded. Failed
     * when nothing was found and every failure was the server being out of reach.
     */
    suspend fun resolve(
        known: String,
        key: Key,
        candidates: CandidateSource,
        exclusions: () -> Set<String>,
        maxFallbackQueries: Int,
        isAvailable: () -> Boolean,
        report: (String) -> Unit,
        isConnectivityFailure: (Throwable) -> Boolean,
    ): Outcome {
        val failures = mutableListOf<Throwable>()
        suspend fun attempt(name: String, lookup: (suspend () -> List<Track>)?): List<Track> {
            if (lookup == null || !isAvailable()) return emptyList()
            val found = try {
                lookup()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += e
                report("$name lookup failed: ${e.message}")
                emptyList()
            }
            val excluded = exclusions()
            return found.filter { it.id !in excluded }.distinctBy { it.id }
        }

        val title = key.title
        val artist = key.artist
        val passes = listOf<Pair<String, (suspend () -> List<Track>)?>>(
            "similar" to candidates.similar?.let { f -> suspend { f(known) } },
            "search" to candidates.search?.takeIf { key.useSearch && title != null && artist != null }
                ?.let { f -> suspend { f(title!!, artist!!) } },
            "top songs" to candidates.topSongs?.takeIf { artist != null }?.let { f -> suspend { f(artist!!) } },
            "profile" to candidates.profile?.let { f -> suspend { f(artist) } },
        ) + List(if (key.useFallback) maxFallbackQueries.coerceAtLeast(0) else 0) { "fallback" to candidates.fallback }
        for ((name, lookup) in passes) {
            val found = attempt(name, lookup)
            if (found.isNotEmpty()) return Outcome(FetchStatus.Found, found)
        }
        val failed = failures.isNotEmpty() && failures.all(isConnectivityFailure)
        return Outcome(if (failed) FetchStatus.Failed else FetchStatus.Empty, emptyList())
    }
}
