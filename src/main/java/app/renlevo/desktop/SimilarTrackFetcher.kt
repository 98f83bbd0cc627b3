package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.SeedSong
import app.renlevo.android.model.SimilarTracksProvider
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackMatcher

import kotlin.jvm.internal.Ref

/**
 * Desktop's [SimilarTracksProvider]: find the seed in the library via [TrackMatcher],
 * then fetch similar songs and drop the titles in the excluded set.
 */
class SimilarTrackFetcher(
    private val client: SubsonicClient,
    private val context: AppContext,
    private val excluded: Ref.ObjectRef<Set<String>>,
) : SimilarTracksProvider {
    override suspend fun findSimilar(seedSong: SeedSong, seedArtist: String?): List<Track> {
        // Find the seed in the library by searching its normalized title; the
        // TrackMatcher then picks the best hit.
        val hits = client.search(
            query = TrackMatcher.normalize(seedSong.title), songCount = 50,
            folderIds = context.musicFolderIds(),
        ).tracks
        // No best match throws IllegalStateException rather than returning an empty list.
        val seed = TrackMatcher.findBest(hits, seedSong.title, seedArtist)
            ?: error("the seed song is not in the library")
        // Titles are lowercased before lookup, so the set only matches lowercase entries; it is
        // read on each call, so later changes apply.
        return client.getSimilarSongs(seed.id, 20).filter { it.title.lowercase() !in excluded.element }
    }
}
