/*
 * Adapts selection.handleTrackSelection into a one-argument target handler, supplying the captured
 * track and track list each time.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.TrackTarget
import app.renlevo.android.model.Track

class PlaylistPickCallback(
    private val selection: SelectionState<String>,
    private val track: Track,
    private val tracks: List<Track>,
) : (TrackTarget) -> Unit {
    override fun invoke(target: TrackTarget) {
        selection.handleTrackSelection(target, track, tracks)
    }
}
