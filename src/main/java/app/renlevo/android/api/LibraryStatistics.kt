package app.renlevo.android.api

/**
 * The server's library figures. Counts that are not known are null.
 */
data class LibraryStatistics(
    val songCount: Int? = null,
    val albumCount: Int? = null,
    val artistCount: Int? = null,
    val genreCount: Int? = null,
    val playlistCount: Int? = null,
    val folderCount: Int? = null,
    val starredSongs: Int? = null,
    val starredAlbums: Int? = null,
    val starredArtists: Int? = null,
    val isScanning: Boolean = false,
    val scanFolderCount: Int? = null,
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
        get() = if (songCount != null && albumCount != null && albumCount > 0) {
            songCount.toDouble() / albumCount
        } else {
            // Zero albums gives null rather than dividing by zero, as does any missing count.
            null
        }
}
