/*
 * Renders the row at an index of tracks, optionally wrapped in a context menu. Clicking plays
 * siblings from that same index, so the index must be valid in both lists. The selection decides
 * which tracks the row groups and which ones the menu acts on. The click action and the menu
 * supplier are remembered so recompositions reuse them.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.renlevo.android.model.Track

/** Renders one track of a lazy list, wrapped in a context menu when a menu builder is given. */
class LazyTrackItems(
    private val tracks: List<Track>,
    private val onPlayAt: (List<Track>, Int) -> Unit,
    private val siblings: List<Track>,
    private val selection: SelectionState<String>,
    private val menuBuilder: ((Track, () -> Unit) -> List<MenuItem>)?,
    private val selectedId: String?,
    private val content: @Composable (id: String, modifier: Modifier) -> Unit,
    private val highlight: Boolean
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // Throws if index is outside tracks.
        val track = tracks[index]
        // Keyed on onPlayAt, siblings and index, so the same action object survives recomposition
        // until one of them changes.
        val onClick = remember(onPlayAt, siblings, index) { ItemClickAction(onPlayAt, siblings, index) }
        // Not remembered, so this is recomputed on every composition.
        val menuTracks = selection.matchingTracks(track, siblings)
        val itemContent: @Composable () -> Unit = {
            TrackItemContent(selectedId, track, selection, menuTracks, index, onClick, content, highlight, siblings)
        }
        if (menuBuilder != null) {
            // The supplier is rebuilt when any key changes. It builds menu items only when
            // invoked, not during composition.
            val menuSupplier = remember(menuTracks, menuBuilder, track, onClick) {
                TrackListSupplier(menuTracks, menuBuilder, track, onClick)
            }
            contextMenuArea(menuSupplier) { itemContent() }
        } else {
            itemContent()
        }
    }
}
