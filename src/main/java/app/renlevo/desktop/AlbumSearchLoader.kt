package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDetailFactory
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Builds the album view in three stages: (1) the first three tracks are
 * enriched in parallel via [TrackAlbumFetcher]; (2) the de-duplicated
 * results are matched via [TrackMatchLookup] in chunks of 8, order
 * preserved; (3) when enabled in settings, matched tracks from other
 * albums are grouped into similar albums.
 */
internal class AlbumSearchLoader(
    private val tracks: List<Track>,
    private val appContext: AppContext,
    private val album: Album,
    private val enrichmentClient: EnrichmentClient,
    private val api: SubsonicClient,
) {

    /**
     * Run all three stages. Returns nothing — results are published into
     * [appContext]'s album flows; nothing is published when no enriched
     * entries were found.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // Only the first three tracks are enriched. awaitAll keeps input order, so results[0]
        // always belongs to the first track.
        val results = tracks.take(3)
            .map { scope.async { TrackAlbumFetcher(enrichmentClient, it).runSuspend(this) } }
            .awaitAll()
        // De-duplicate case-insensitively, keeping the first occurrence.
        val enriched = results.flatten()
            .distinctBy { it.artist().lowercase() + "|" + it.title().lowercase() }
        // With no enriched entries this returns before any flow is written, so the previous album
        // values stay in place.
        if (enriched.isEmpty()) return

        // Chunks are awaited one after another, so at most 8 lookups run at once. For example, 20
        // entries run as 8, then 8, then 4.
        val matched = enriched.chunked(8).flatMap { batch ->
            batch.map { k -> scope.async { k to TrackMatchLookup(k, appContext, api).runSuspend(this) } }
                .awaitAll()
        }.toMap()
        // The displayed order comes only from the first track's results, capped at 10, not from
        // the de-duplicated list.
        val ordered = results.firstOrNull().orEmpty().take(10)

        appContext.albumResultsFlow().value =
            AlbumDetailFactory.create(ordered.mapNotNull { matched[it] }, album.id, album.name)
        // Number of entries without a match.
        appContext.albumCountFlow().value = ordered.count { matched[it] == null }

        // Similar albums are only computed when enabled in settings.
        if (!appContext.settingsRepository().state().value.showSimilarAlbums) return
        // Albums of the input tracks and this album itself never appear as similar albums.
        val exclude = tracks.mapNotNull { it.albumId }.toSet() + album.id
        // Insertion order is first-seen order, and the stable sort keeps it among equal counts.
        val groups = LinkedHashMap<String, Pair<Album, Int>>()
        for (track in matched.values.filterNotNull()) {
            // Tracks with a missing or blank album id are not grouped.
            val albumId = track.albumId?.takeIf { it.isNotBlank() } ?: continue
            if (albumId in exclude) continue
            val existing = groups[albumId]
            groups[albumId] = if (existing != null) {
                existing.first to existing.second + 1
            } else {
                // The first track seen for an album supplies its name, artist and cover. Later
                // tracks only raise the count.
                Album(
                    id = albumId,
                    name = track.album ?: "",
                    artist = track.albumArtist ?: track.artist,
                    artistId = track.albumArtistId ?: track.artistId,
                    coverArtId = track.coverArtId,
                ) to 1
            }
        }
        // Top 10 by match count. For example, A=3, B=1, C=3 in first-seen order yields A, C, B.
        appContext.albumGroupsFlow().value =
            groups.values.sortedByDescending { it.second }.take(10).map { it.first }
    }
}
