/*
 * Renders one playlist grid cell by index: it looks up the playlist, works out its pinned state
 * and folder label, and wraps a PlaylistCard in a context menu built from the play, shuffle and
 * pin callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.remember
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistGrouping.PlaylistGroup
import app.renlevo.desktop.ThemeColors

/**
 * Renders one playlist row by index; the row shows as pinned when its id is in pinnedIds.
 */
class PlaylistItemContent(
    private val items: List<Playlist>,
    private val pinnedIds: Set<String>,
    private val folders: Boolean,
    private val folderSeparator: String,
    private val onPlay: (Playlist) -> Unit,
    private val onShuffle: (Playlist) -> Unit,
    private val onTogglePin: (Playlist) -> Unit,
    private val theme: ThemeColors,
    private val onOpen: (Playlist) -> Unit,
    private val coverUrl: (String) -> String,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, i: Int) {
        val p = items[i]
        val isSelected = p.id in pinnedIds
        // The subtitle is PlaylistGroup.label of the playlist name, given the folders flag and
        // folderSeparator.
        val subtitle = PlaylistGroup.label(
            p.name,
            folders,
            folderSeparator,
        )
        // The menu is rebuilt only when a callback, the playlist or its pinned state changes, so
        // its pin entry follows the current state.
        val menu = remember(onPlay, p, onShuffle, onTogglePin, isSelected) {
            PlaylistContextMenu(onPlay, onShuffle, onTogglePin, p, isSelected)
        }
        contextMenuArea(items = menu) {
            PlaylistCard(p, theme, subtitle, isSelected, coverUrl, onOpen, onPlay, onShuffle)
        }
    }
}
