/*
 * Binds a start index and a track list to onPlay, making them a no-argument action.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class IndexedTracksAction(
    private val onPlay: (Int, List<Track>) -> Unit,
    private val index: Int,
    private val tracks: List<Track>
) : () -> Unit {
    fun play() {
        // The index goes first and the list second.
        onPlay(index, tracks)
    }

    override fun invoke() {
        play()
    }
}
