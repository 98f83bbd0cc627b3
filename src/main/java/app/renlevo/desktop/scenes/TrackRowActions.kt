/*
 * Builds a row's context menu on demand by handing the selection tracks and a resolver for this
 * track's own actions to TrackMatcher.selectionMenuItems.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackRowActions(
    private val tracks: List<Track>,
    private val actions: (Track, () -> Unit) -> List<MenuItem>,
    private val track: Track,
    private val onDone: () -> Unit,
) : () -> List<MenuItem> {
    override fun invoke(): List<MenuItem> =
        TrackMatcher.selectionMenuItems(tracks, TrackActionsResolver(actions, track, onDone))
}
