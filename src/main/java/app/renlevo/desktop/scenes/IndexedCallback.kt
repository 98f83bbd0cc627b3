/*
 * Binds a track list and index to a callback, running it later without arguments.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class IndexedCallback(
    private val callback: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        callback(tracks, index)
    }
}
