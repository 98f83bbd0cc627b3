/*
 * Adapts a target callback into a function object: each call forwards the target, with the
 * captured selection, track and track list, to TrackMatcher.handleTarget.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

internal class ActionSelectHandler(
    private val selection: SelectionState<String>,
    private val track: Track,
    private val tracks: List<Track>,
    private val selectionMode: MutableState<Boolean>,
) : (TrackTarget) -> Unit {
    override fun invoke(target: TrackTarget) = onActionSelected(target)

    internal fun onActionSelected(target: TrackTarget) {
        // selectionMode is read on every call, so the current flag is used, not its value when the
        // handler was built.
        TrackMatcher.handleTarget(selection, target, track, tracks, isSelectionMode(selectionMode))
    }
}
