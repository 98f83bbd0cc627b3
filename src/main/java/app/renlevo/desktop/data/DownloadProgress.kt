package app.renlevo.desktop.data

/**
 * The running download session: batches that arrive while it runs join it. [done] and [failed]
 * count finished tracks out of [total]; [items] holds one row per track.
 */
data class DownloadProgress(
    val title: String,
    val total: Int,
    val done: Int,
    val failed: Int,
    val coverArtId: String?,
    /** Title of a track being downloaded now. */
    val currentTitle: String? = null,
    /** Title of the track that failed last. */
    val lastTitle: String? = null,
    val items: List<BatchTrack> = emptyList(),
) {
    /** Every track has either finished or failed. */
    val isFinished: Boolean get() = done + failed >= total

    /** Share of the tracks that have finished or failed, 0..1. */
    val fraction: Double get() = if (total <= 0) 1.0 else (done + failed).toDouble() / total
}

/** One track's row in a [DownloadProgress]. */
data class BatchTrack(val id: String, val title: String, val status: Status) {
    enum class Status { WAITING, DOWNLOADING, DONE, FAILED }
}
