package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Tracks found by a smart playlist scan, and whether the result was truncated.
 */
data class SmartPlaylistScan(val tracks: List<Track>, val truncated: Boolean)
