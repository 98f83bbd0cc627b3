/*
 * Renders one song row of a lazy list at a given index. It builds the row's click, favorite and
 * target callbacks as remembered function objects, so they are recreated only when their keys
 * change. It computes the row's menu list through TrackMatcher.trackMenu. It then draws
 * AllSongsRow directly, or inside a context menu whose entries TrackItemsLoader builds when
 * menuItems is given.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

internal class SongItemRenderer(
    private val items: List<Track>,
    private val onSelect: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val selection: SelectionState<String>,
    private val selected: Set<String>,
    private val menuItems: ((Track, () -> Unit) -> List<MenuItem>)?,
    private val title: String,
    private val content: @Composable (String, Modifier) -> Unit,
    private val selectionMode: MutableState<Boolean>,
) {
    @Composable
    internal fun renderItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        val onClick =
            remember(onSelect, tracks, index) {
                SongClickAction(onSelect, tracks, index)
            }
        val onFavorite =
            remember(selection, selected, track) {
                FavoriteToggle(selection, selected, track)
            }
        // Null when selection mode is off; otherwise whether the track id is in selected.
        val isFavorite = if (isSelectionMode(selectionMode)) selected.contains(track.id) else null
        val list = TrackMatcher.trackMenu(selection, track, tracks)
        // selectionMode is not a key because the handler reads the state on each call.
        val onTarget =
            remember(selection, track, tracks) {
                ActionSelectHandler(selection, track, tracks, selectionMode)
            }
        // With a menu builder, the row is drawn through SongRowContent inside contextMenuArea.
        // Both branches pass the same row arguments.
        if (menuItems != null) {
            val menuAction =
                remember(list, menuItems, track, onClick) {
                    TrackItemsLoader(list, menuItems, track, onClick)
                }
            contextMenuArea(menuAction) {
                SongRowContent(track, index, title, onClick, content, isFavorite, onFavorite, selected, list, onTarget).renderSongRow()
            }
        } else {
            AllSongsRow(
                track = track,
                index = index,
                title = title,
                onClick = onClick,
                content = content,
                isFavorite = isFavorite,
                onFavoriteClick = onFavorite,
                selected = selected.contains(track.id),
                menuItems = list,
                onAction = onTarget,
            )
        }
    }
}
