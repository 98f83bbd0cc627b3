package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Similar-tracks shelf state: the similar tracks, the number of missing
 * matches, and the navigation callbacks.
 */
data class SimilarTracksShelf(
    val tracks: List<Track> = emptyList(),
    val missing: Int = 0,
    /** Plays a similar track. */
    val onPlay: ((Track) -> Unit)? = null,
    /** Opens the Last.fm page. */
    val onOpenOnLastFm: (() -> Unit)? = null,
)
