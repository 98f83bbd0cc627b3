/*
 * Wraps a lookup of similar tracks for an artist and title as a callable object: invoking it tries
 * the listener sources through SimilarTracks' retry helper, asking the enrichment client to find
 * or store matches for each source.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SimilarTracks
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.model.ListenerSource
import app.renlevo.android.model.Track
import kotlin.jvm.internal.Ref

internal class TrackEnrichmentLambda(
    private val sources: List<ListenerSource>,
    private val enrichment: EnrichmentClient,
    private val client: SubsonicClient,
    private val result: Ref.ObjectRef<List<Track>>,
    private val context: AppContext,
    private val track: Track,
) {
    suspend operator fun invoke(artist: String, title: String): List<Track> =
        SimilarTracks.collectSimilarWithRetry(sources) { src ->
            enrichment.findOrPersistSimilarTracks(client, artist, title, src)
        }
}
