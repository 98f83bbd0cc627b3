package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * State of a smart playlist scan: in progress, done, or failed.
 */
sealed interface ScanState {
    data object Scanning : ScanState
    /**
     * matched is kept separately from scan.tracks.
     */
    data class Done(val scan: SmartPlaylistScan, val matched: List<Track>) : ScanState
    data class Failed(val message: String) : ScanState
}
