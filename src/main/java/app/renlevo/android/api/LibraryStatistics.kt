package app.renlevo.android.api

/**
 * The server's library figures. Counts that are not known are null.
 */
data class LibraryStatistics(
    val songs: Int? = null,
    val albums: Int? = null,
    val artists: Int? = null,
    val genres: Int? = null,
    val playlists: Int? = null,
    val libraries: Int? = null,
    val favoriteSongs: Int? = null,
    val favoriteAlbums: Int? = null,
    val favoriteArtists: Int? = null,
    val scanning: Boolean = false,
    val folders: Int? = null,
    val lastScan: String? = null,
    val scanType: String? = null,
    val lastScanSeconds: Double? = null,
    val totalDurationSeconds: Long? = null,
    val songsCounted: Int? = null,
    val pagesFetched: Int = 0,
) {
    /**
     * Songs per album; null when either count is missing or there are no albums.
     */
    val averageSongsPerAlbum: Double?
        get() = if (songs != null && albums != null && albums > 0) {
            songs.toDouble() / albums
        } else {
            // Zero albums gives null rather than dividing by zero, as does any missing count.
            null
        }
}
