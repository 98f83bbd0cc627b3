package app.renlevo.android.model

/**
 * Resolves tracks similar to a seed, given the seed's artist name.
 */
interface SimilarTracksProvider<C> {
    /**
     * Result order matters: the builder keeps the first item for each key.
     */
    suspend fun findSimilar(seed: SeedSong, seedArtistName: String): List<C>
}
