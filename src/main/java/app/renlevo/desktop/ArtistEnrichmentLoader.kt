/*
 * Builds the artist-info panel data by combining an enrichment lookup, a similar-artists fetch and
 * the Subsonic biography, then hands the merged result or null to setEnrichment. Each source fails
 * on its own, so one failing call does not stop the others.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.enrich.ArtistEnrichment
import kotlinx.coroutines.CoroutineScope

internal class ArtistEnrichmentLoader(
    private val context: AppContext,
    private val item: TrackListState,
    private val api: SubsonicClient,
    private val state: MutableState<app.renlevo.android.api.enrich.ArtistEnrichment?>,
) {
    suspend fun run(scope: CoroutineScope) {
        // The lookup is by artist name. Any failure, including a cast failure, becomes null.
        val enrichment = runCatching {
            context.findArtistEnrichment((item as TrackListState.Selected).track.name)
        }.getOrNull()

        // 유사 아티스트: enrichment의 목록을 함께 넘겨 조회, 실패 시 빈 목록.
        val similarArtists = runCatching {
            context.fetchSimilarArtists(
                name = (item as TrackListState.Selected).track.name,
                id = item.track.id,
                preEnrichment = enrichment?.similarArtists.orEmpty(),
            )
        }.getOrDefault(emptyList())

        // The Subsonic info is fetched by id, unlike the name-based lookups above.
        val info = runCatching { api.getArtistInfo((item as TrackListState.Selected).track.id) }
            .getOrNull()
        // The biography is converted from HTML, and a blank result counts as no biography.
        val subsonicBio = info?.biography?.let { raw -> htmlToText(raw) }?.takeIf { it.isNotBlank() }

        val result = when {
            // Keeps the other enrichment fields. The Subsonic biography takes priority, and the
            // enrichment's own biography is converted the same way as a fallback. The
            // similar-artists list is always replaced by the fetched one.
            enrichment != null -> enrichment.copy(
                biography = subsonicBio ?: enrichment.biography?.let { htmlToText(it) }?.takeIf { it.isNotBlank() },
                similarArtists = similarArtists,
            )
            // For example, with no enrichment, no biography and two similar artists, a new
            // enrichment is built whose biography is null.
            similarArtists.isNotEmpty() || subsonicBio != null ->
                app.renlevo.android.api.enrich.ArtistEnrichment(
                    biography = subsonicBio,
                    similarArtists = similarArtists,
                )
            else -> null
        }
        // Passes null when no source produced anything.
        state.setEnrichment(result)
    }
}
