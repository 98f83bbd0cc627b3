package app.renlevo.android.api.enrich

/** What Last.fm adds to an artist page: a biography and the names of similar artists. */
data class ArtistEnrichment(
    val biography: String? = null,
    val similarArtists: List<String> = emptyList(),
)
