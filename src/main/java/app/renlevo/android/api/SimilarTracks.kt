package app.renlevo.android.api

import app.renlevo.android.model.CandidateSource
import app.renlevo.android.model.FetchException
import app.renlevo.android.model.FetchStatus
import app.renlevo.android.model.LoadGate
import app.renlevo.android.model.ListenerSource
import app.renlevo.android.model.PlaybackState
import app.renlevo.android.model.SimilarityCache
import app.renlevo.android.model.Track
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

object SimilarTracks {
    /**
     * Assembles a [CandidateSource]: the [searchSimilar] lookup shares one
     * deadline of [serviceBudgetMillis], and the similar, top-song and profile
     * lookups run through [LoadGate].
     *
     * A null [searchSimilar] leaves out the search candidate; a null
     * [internetService] leaves out the similar, top-song and profile candidates.
     */
    fun createSource(
        internetService: InternetService?,
        searchSimilar: (suspend (title: String, artist: String) -> List<Track>)?,
        playbackState: () -> PlaybackState,
        exclusions: () -> List<String>,
        fallback: (suspend () -> List<Track>)?,
        maxSimilarFallback: Int = 20,
        serviceBudgetMillis: Long = 6000L,
        now: () -> Long = { System.currentTimeMillis() },
    ) = CandidateSource(
        search = searchSimilar?.let { core ->
            budgetSimilarity(core, serviceBudgetMillis, now)
        },
        similar = internetService?.let { service ->
            { id ->
                LoadGate.withGate {
                    service.getSimilarSongs(id, maxSimilarFallback)
                }
            }
        },
        topSongs = internetService?.let { service ->
            { artist ->
                LoadGate.withGate { service.loadTopSongs(artist, 10) }
            }
        },
        profile = internetService?.let { service ->
            { positiveHint ->
                LoadGate.withGate {
                    // Playback state and exclusions are read when the lookup runs, not when the
                    // source is built.
                    playbackState().filterExcluded(
                        service.search(20, positiveHint = positiveHint, exclusions = exclusions()),
                    )
                }
            }
        },
        fallback = fallback,
    )

    /**
     * Wraps a seed search in a shared deadline: the first call starts the clock,
     * every call clips down to what is left, a call that runs past the deadline
     * fails with an [IOException], and once the budget is spent calls return
     * no tracks.
     */
    fun budgetSimilarity(
        search: suspend (title: String, artist: String) -> List<Track>,
        budgetMillis: Long,
        now: () -> Long,
    ): suspend (String, String) -> List<Track> {
        // The deadline is held in the returned closure, so all calls to the function from one
        // budgetSimilarity call share one budget. With 6000 ms and a first call at t=1000, the
        // deadline is 7000, and a call at t=5500 gets 1500 ms.
        var deadline: Long? = null
        return { title, artist ->
            val end = deadline ?: (now() + budgetMillis).also { deadline = it }
            val left = end - now()
            // Once the budget is spent, the search is skipped entirely rather than reported as a
            // failure.
            if (left <= 0) {
                emptyList()
            } else {
                try {
                    withTimeout(left) { search(title, artist) }
                } catch (_: TimeoutCancellationException) {
                    // TimeoutCancellationException is a CancellationException, so handlers that
                    // rethrow cancellation would pass it on as if the caller were cancelled. As an
                    // IOException it counts as an ordinary failed lookup instead.
                    throw IOException(
                        "similarity service ran past its ${budgetMillis}ms share of the pass",
                    )
                }
            }
        }
    }

    suspend fun collectSimilarWithRetry(
        items: List<ListenerSource>,
        fetch: suspend (ListenerSource) -> List<Track>,
    ): List<Track> {
        // Returns the first non-empty result. A failed lookup only counts when
        // no lookup returns tracks; then the first failure is rethrown.
        var firstFailure: Exception? = null
        for (item in items) {
            val wave = try {
                fetch(item)
            } catch (error: CancellationException) {
                throw error // cancellation is always propagated
            } catch (error: Exception) {
                // keep only the first failure
                if (firstFailure == null) firstFailure = error
                emptyList()
            }
            if (wave.isNotEmpty()) return wave
        }
        if (firstFailure != null) throw firstFailure
        return emptyList()
    }

    suspend fun fetchInBatches(
        pairs: List<Pair<String, String>>,
        lookup: suspend (title: String, artist: String) -> Track?,
    ): List<Track> = coroutineScope {
        // Batches run one after another, with up to 8 lookups in flight at once, so 20 pairs run
        // as 8, 8 and 4. awaitAll keeps the input order, and filterNotNull drops missing tracks.
        pairs.chunked(8).flatMap { batch ->
            batch.map { (title, artist) ->
                async {
                    try {
                        lookup(title, artist)
                    } catch (error: CancellationException) {
                        throw error // cancellation is always propagated
                    } catch (_: Exception) {
                        null // a failed lookup counts as a missing track
                    }
                }
            }.awaitAll()
        }.filterNotNull()
    }

    /**
     * Resolves tracks similar to [track] through [candidates], excluding
     * [exclusions] plus the track itself, and throws [FetchException] when the
     * resolution ends in the failed status.
     */
    suspend fun requestSimilar(
        track: Track,
        candidates: CandidateSource,
        exclusions: () -> Set<String>,
        maxFallbackQueries: Int = 10,
        isAvailable: () -> Boolean = { true },
        report: (String) -> Unit,
    ): List<Track> {
        val known = track.id
        val half = SimilarityCache.keyFor(
            track,
            candidates.search != null,
            candidates.fallback != null,
        )
        val outcome = SimilarityCache.resolve(
            known,
            half,
            candidates,
            exclusions = { exclusions() + track.id },
            maxFallbackQueries,
            isAvailable,
            report,
            LoadGate::isConnectivityFailure,
        )
        // Only the failed status throws. Any other status returns its tracks, which may be empty.
        if (outcome.status == FetchStatus.Failed) throw FetchException(track.id)
        return outcome.tracks
    }
}
