package app.renlevo.android.model

/** Artist names over several songs. */
object ArtistNames {
    /**
     * The one artist [tracks] share: the album artist when every song names the same one,
     * otherwise the artist when every song names the same one; null when they differ or none is
     * named. Blank names count as missing.
     */
    fun commonArtist(tracks: List<Track>): String? {
        fun shared(name: (Track) -> String?): String? =
            tracks.map { name(it)?.takeIf(String::isNotBlank) }.distinct().singleOrNull()
        return shared { it.albumArtist } ?: shared { it.artist }
    }
}
