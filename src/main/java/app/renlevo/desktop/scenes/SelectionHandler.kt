/*
 * Adapts a selection state, one track and a track list into a target callback that forwards each
 * target to handleTrackSelection.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

internal class SelectionHandler(
    private val selection: SelectionState<String>,
    private val track: Track,
    private val tracks: List<Track>,
) : (TrackTarget) -> Unit {
    override fun invoke(target: TrackTarget) {
        selection.handleTrackSelection(target, track, tracks)
    }
}
