/*
 * Binds a track list and an index to a click callback, so invoking it calls onClick(tracks,
 * index).
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackClickAction(
    private val onClick: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onClick(tracks, index)
    }
}
