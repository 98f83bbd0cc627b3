package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

/** Forwards a row's selection target, with the row's track, to the selection state. */
internal class TrackSelectLambda(
    private val selection: SelectionState<String>,
    private val lyric: Lyric,
    private val tracks: List<Track>,
) : Function1<TrackTarget, kotlin.Unit> {
    /**
     * Passes the target, this row's track and the captured list to the selection state.
     */
    fun onSelect(target: TrackTarget) {
        selection.handleTrackSelection(
            target,
            lyric.track,
            tracks,
        )
    }
    /**
     * Function1 entry point; forwards to onSelect.
     */
    override fun invoke(p1: TrackTarget) = onSelect(p1)
}
