package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * The callback takes the list first and the index second, the reverse of IndexedPlayAction's
 * callback.
 */
class ListPlayAction(
    private val onPlay: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val index: Int
) : (Track) -> Unit {
    // The selected track is ignored; the captured list is played from the captured index.
    fun onTrackSelected(track: Track) {
        onPlay(tracks, index)
    }

    override fun invoke(track: Track) {
        onTrackSelected(track)
    }
}
