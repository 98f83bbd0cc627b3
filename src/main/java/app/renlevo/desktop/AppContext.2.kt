/*
 * Each small class here binds a SubsonicClient, an AppContext or both to a single suspend call, so
 * the call can be handed around as an object and run later. Pager adapts album-list loading to the
 * PageLoader interface. ResolveLambda and BitmapLoader pass artwork work to ArtworkCache, with
 * AppContext.lookupName as the name lookup. EnrichTracksLambda collects similar tracks from the
 * chosen ListenerSource and matches them to tracks on the server.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SimilarTracks
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.api.paging.PageLoader
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.ListenerSource
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackListing
import app.renlevo.android.model.resolve.ResolveStatus
import kotlin.jvm.internal.Ref

internal class StarredLoader(
    private val api: SubsonicClient,
    private val context: AppContext,
) {

    suspend fun run(): SearchResults =
        api.getStarred(context.queueList)
}

internal class PlaylistUpdater(
    private val playlistId: String,
    private val api: SubsonicClient,
    private val trackIds: List<String>,
) {

    suspend fun run() {
        api.updatePlaylist(playlistId, trackIds)
    }
}

internal class Pager(
    private val listType: AlbumCategory,
    private val api: SubsonicClient,
    private val context: AppContext,
) : PageLoader {

    /**
     * PageLoader hands over offset then count, but loadAlbumList takes count before offset, so the
     * two are swapped here; for example, loadPage(40, 20) becomes loadAlbumList(listType, 20, 40,
     * null, null, queueList).
     */
    override suspend fun loadPage(offset: Int, count: Int): List<Album> =
        api.loadAlbumList(listType, count, offset, null, null, context.queueList)
}

internal class ResolveLambda(
    private val context: AppContext,
) {

    /**
     * A null size returns UNAVAILABLE without touching ArtworkCache; the api parameter is not used
     * in either branch.
     */
    suspend fun resolve(api: SubsonicClient, query: String, size: Int?): ResolveStatus =
        if (size == null) ResolveStatus.UNAVAILABLE
        else ArtworkCache.resolve(query, size) { name, imageSize -> context.lookupName(name, imageSize) }
}

internal class BitmapLoader(
    private val s: String,
    private val c: AppContext,
) {

    // Failures while loading the artwork are swallowed; the bitmap itself is not returned.
    suspend fun get() {
        runCatching {
            ArtworkCache.load(s, c.results) { name, size -> c.lookupName(name, size) }
        }
    }
}

internal class AlbumTracksLambda(
    private val api: SubsonicClient,
    private val key: String,
) {

    suspend fun run(album: String): List<Track> {
        // loadAlbumWithTracks returns a pair, and only its second element, the track list, is
        // kept.
        val tracks = api.loadAlbumWithTracks(album).second
        return TrackListing.fromTracks(tracks, key)
    }
}

internal class TrackLookupLambda(
    private val api: SubsonicClient,
) {

    suspend fun run(b: String): List<Track> =
        api.loadAlbumWithTracks(b).second
}

internal class EnrichTracksLambda(
    private val enrichment: EnrichmentClient?,
    private val artist: String,
    private val title: String,
    private val api: SubsonicClient?,
    private val cached: Ref.ObjectRef<List<Track>>,
    private val context: AppContext,
    private val track: Track,
) {

    /**
     * Only LASTFM goes on to the server matching below; LISTENBRAINZ and SERVER return straight
     * from the when.
     */
    suspend fun enrichTracks(source: ListenerSource): List<Track> {
        val similar: List<EnrichedTrack> = when (source) {
            ListenerSource.LASTFM -> enrichment?.similarTracks(artist, title, 30)
            // ListenBrainz results are fetched once and then served from the shared cache.
            ListenerSource.LISTENBRAINZ ->
                return cached.element ?: context.fetchSimilarTracks(api, track).also { cached.element = it }
            ListenerSource.SERVER -> return emptyList()
        }.orEmpty()
        // Matching needs the server client, so a null api gives an empty result just as no similar
        // tracks would.
        if (api == null || similar.isEmpty()) {
            return emptyList()
        }
        // Each (artist, title) pair is looked up on the server through
        // AppContext.findTrackByTitle.
        return SimilarTracks.resolveAll(similar.map { it.artist to it.title }) { trackArtist, trackTitle ->
            context.findTrackByTitle(api, trackArtist, trackTitle)
        }
    }
}
