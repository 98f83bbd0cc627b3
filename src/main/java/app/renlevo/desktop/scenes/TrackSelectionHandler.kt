package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

/** Applies track actions to the selection. Used as onTrackAction callback in LibraryTrackRow. */
internal class TrackSelectionHandler(
    private val selection: SelectionState<String>,
    private val track: Track,
    private val contextTracks: List<Track>
) : (TrackTarget) -> Unit {
    /**
     * Each action is applied with this row's track and its siblings as context.
     */
    private fun onActionSelected(action: TrackTarget) = selection.handleTrackSelection(action, track, contextTracks)
    override fun invoke(action: TrackTarget) = onActionSelected(action)
}
