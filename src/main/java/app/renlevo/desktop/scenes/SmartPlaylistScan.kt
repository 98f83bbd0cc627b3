package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Tracks found by a smart playlist scan, and whether the result was truncated.
 */
data class SmartPlaylistScan(val tracks: List<Track>, val truncated: Boolean)

/** Where a smart playlist scan reads the library: one page of songs from [offset]. */
fun interface TrackSource {
    suspend fun fetchPage(offset: Int, size: Int): List<Track>
}

/** What a scan depends on: a change of any part starts a new one. */
data class ScanKey(
    val rules: List<app.renlevo.android.model.SmartRule>,
    val match: app.renlevo.android.model.SmartPlaylist.Match,
    val cacheKey: String?,
    val refreshCount: Int,
)
