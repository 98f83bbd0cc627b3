package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Adapts a list-and-index play handler to the one-track callback shape.
 */
class TrackSelectCallback(
    private val playAll: (List<Track>, Int) -> Unit,
    private val queue: List<Track>,
    private val index: Int,
) : (Track) -> Unit {
    // The given track is ignored; the captured queue is played from the captured index.
    override fun invoke(playlistTrack: Track) {
        playAll(queue, index)
    }
}
