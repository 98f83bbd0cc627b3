package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.SeedSong
import app.renlevo.android.model.SimilarTracksProvider
import app.renlevo.android.model.Track

import kotlin.jvm.internal.Ref

/**
 * Desktop's [SimilarTracksProvider]: find the seed in the library by title and artist,
 * then fetch similar songs and drop the titles in the excluded set.
 */
class SimilarTrackFetcher(
    private val client: SubsonicClient,
    private val context: AppContext,
    private val excluded: Ref.ObjectRef<Set<String>>,
) : SimilarTracksProvider<Track> {
    override suspend fun findSimilar(seedSong: SeedSong, seedArtist: String): List<Track> {
        // Find the seed in the library by its title and artist.
        // No match throws IllegalStateException rather than returning an empty list.
        val seed = context.findTrackByTitle(client, seedArtist, seedSong.title)
            ?: error("the seed song is not in the library")
        // Titles are lowercased before lookup, so the set only matches lowercase entries; it is
        // read on each call, so later changes apply.
        return client.getSimilarSongs(seed.id, 20).filter { it.title.lowercase() !in excluded.element }
    }
}
