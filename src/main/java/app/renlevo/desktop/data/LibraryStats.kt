package app.renlevo.desktop.data

/**
 * What a server health check found in its sample: the share of sampled artists with a photo, of
 * tracks with lyrics and of tracks with a cover (each `0..1`), the time budget the check ran
 * under, and how many items were sampled.
 */
data class LibraryStats(
    val artistFraction: Double,
    val lyricsFraction: Double,
    val albumFraction: Double,
    val minTimeoutMs: Long,
    val sampleSize: Int,
) {
    /** True once the check sampled something; an empty sample measured nothing. */
    val isReady: Boolean get() = sampleSize > 0

    companion object {
        /** A check that found nothing to sample. */
        fun empty(): LibraryStats = LibraryStats(0.0, 0.0, 0.0, 0L, 0)
    }
}
