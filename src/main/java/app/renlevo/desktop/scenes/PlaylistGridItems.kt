/*
 * Builds each cell of a lazy playlist grid. The cell is a card that selects its playlist on click,
 * inside a context menu. The menu offers Edit Rules, which stores the playlist in the shared
 * state, and offers Delete only when an onDelete callback was given.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.renlevo.android.model.SmartPlaylist

@OptIn(ExperimentalFoundationApi::class)
internal class PlaylistGridItems(
    private val playlists: List<SmartPlaylist>,
    private val onDelete: ((SmartPlaylist) -> Unit)?,
    private val state: MutableState<SmartPlaylist?>,
    private val onSelect: (SmartPlaylist) -> Unit,
) {

    @Composable
    fun itemContent(scope: LazyGridItemScope, index: Int) {
        val playlist = playlists[index]
        // Because items is passed as a lambda, the menu list is built only when contextMenuArea
        // calls it.
        val items = {
            buildList {
                add(
                    MenuItem.ToggleItem(
                        label = "Edit Rules",
                        onClick = { state.value = playlist },
                    )
                )
                // Without onDelete, the menu has just the Edit Rules entry.
                if (onDelete != null) {
                    add(
                        MenuItem.ToggleItem(
                            label = "Delete",
                            onClick = { onDelete(playlist) },
                        )
                    )
                }
            }
        }
        contextMenuArea(
            items = items,
        ) {
            SmartPlaylistCard(playlist) {
                onSelect(playlist)
            }
        }
    }
}
