package app.renlevo.android.model

/**
 * Resolves a display-name string to an [Artist] found through a name search.
 */
object ArtistResolver {
    /**
     * Candidates are tried in order, so an equivalent match on an earlier candidate wins over an
     * exact match on a later one.
     */
    suspend fun resolveArtist(
        query: String,
        search: suspend (String) -> List<Artist>
    ): Artist? {
        // Try each candidate name derived from the query in turn; a failed search counts as
        // no results and the loop moves on to the next candidate.
        for (candidate in ArtistMatcher.candidateNames(query)) {
            val results = runCatching { search(candidate) }.getOrDefault(emptyList())
            // First pass: the server returned the artist under the name we asked for.
            results.firstOrNull { it.name.equals(candidate, ignoreCase = true) }
                ?.let { return it }
            // Second pass: a name that ArtistMatcher considers equivalent to the candidate.
            results.firstOrNull { ArtistMatcher.matches(candidate, it.name) }?.let { return it }
        }
        // Also reached when every search throws or no candidates exist.
        return null
    }

    /** Resolves [query] to either an opened artist or a miss. */
    suspend fun resolveArtistResult(
        query: String,
        search: suspend (String) -> List<Artist>
    ): ArtistResult {
        val artist = resolveArtist(query, search)
        // A miss carries the original query, not any derived candidate.
        return if (artist != null) ArtistResult.Open(artist) else ArtistResult.NotOnServer(query)
    }

    sealed interface ArtistResult {
        data class NotOnServer(val name: String) : ArtistResult
        data class Open(val artist: Artist) : ArtistResult
    }
}
