/*
 * Turns a chosen TrackTarget into a selection update on the shared SelectionState.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.TrackTarget
import app.renlevo.android.model.Track

class TrackMatchAction(
    private val selection: SelectionState<String>,
    private val track: Track,
    private val tracks: List<Track>
) : (TrackTarget) -> Unit {
    fun matchTarget(target: TrackTarget) {
        // The bound track and its surrounding list go along with each target, so each call carries
        // the same context.
        selection.handleTrackSelection(target, track, tracks)
    }

    override fun invoke(target: TrackTarget) {
        matchTarget(target)
    }
}
