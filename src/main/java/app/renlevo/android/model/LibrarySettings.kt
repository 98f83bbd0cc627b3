package app.renlevo.android.model

/** Order of the Now Playing screen: the cover first, or the titles first (box sets, classical). */
enum class NowPlayingLayout {
    COVER_FIRST,
    TEXT_FIRST,
}

/** How songs and albums are shown while browsing, and how artwork and downloads are cached. */
data class LibrarySettings(
    val showRatingOnRow: Boolean = false,
    val animateArtworkOnSwipe: Boolean = true,
    val showDiscNumber: Boolean = true,
    val showRowFavoriteButton: Boolean = true,
    val showPlayCounts: Boolean = false,
    val showTrackPosition: Boolean = true,
    val animateArtworkOnChange: Boolean = true,
    val nowPlayingLayout: NowPlayingLayout = NowPlayingLayout.COVER_FIRST,
    val groupClassicalWorks: Boolean = false,
    val albumVersionDisplay: AlbumVersionDisplay = AlbumVersionDisplay.SUBTLE,
    val dimTitleVersion: Boolean = true,
    val hideDownloadButton: Boolean = false,
    val cacheArtwork: Boolean = true,
    val cacheSizeLimitBytes: Long = ByteSizes.DEFAULT_CACHE_LIMIT,
    val concurrentDownloads: Int = ByteSizes.DEFAULT_DOWNLOAD_SLOTS,
)
