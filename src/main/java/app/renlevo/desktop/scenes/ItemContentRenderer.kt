/*
 * Renders one lazy-list row per index: it builds a click action and the current selection group
 * for the track, passes them to a TrackRowContent, and wraps that row in a context menu only when
 * an actions factory was given.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

class ItemContentRenderer(
    private val tracks: List<Track>,
    private val onPlay: (List<Track>, Int) -> Unit,
    private val trackList: List<Track>,
    private val selection: SelectionState<String>,
    private val actions: ((Track, () -> Unit) -> List<MenuItem>)?,
    private val selectedId: String?,
    private val contentSlot: (@Composable (String, Modifier) -> Unit)?,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The row's track is read from tracks, while playback and selection use trackList with the
        // same index.
        val t = tracks[index]
        val onClick = remember(onPlay, trackList, index) { TrackClickAction(onPlay, trackList, index) }
        val selectionTracks = TrackMatcher.selectedTracksFor(selection, t, trackList)
        val rowContent = TrackRowContent(
            track = t,
            index = index,
            selectedId = selectedId,
            onClick = onClick,
            content = contentSlot,
            selection = selection,
            tracks = selectionTracks,
            selectionTracks = trackList,
        )
        if (actions != null) {
            // The menu is remembered and rebuilt only when the selection group, actions, track or
            // click action changes.
            val menu = remember(selectionTracks, actions, t, onClick) {
                TrackRowActions(selectionTracks, actions, t, onClick)
            }
            contextMenuArea(menu) {
                rowContent.render()
            }
        } else {
            rowContent.render()
        }
    }
}
