package app.renlevo.desktop.scenes

import androidx.compose.runtime.remember
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistGrouping.PlaylistGroup
import app.renlevo.desktop.ThemeColors

/**
 * Renders one playlist row by index; the row is selected when its id is in selectedIds.
 */
class PlaylistItemContent(
    private val items: List<Playlist>,
    private val selectedIds: Set<String>,
    private val showSubtitle: Boolean,
    private val subtitleSeed: String,
    private val onSelect: (Playlist) -> Unit,
    private val onPlay: (Playlist) -> Unit,
    private val onAction: (Playlist) -> Unit,
    private val theme: ThemeColors,
    private val onOpen: (Playlist) -> Unit,
    private val coverUrl: (String) -> String,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, i: Int) {
        // Throws if i is outside items, so the list's item count must equal items.size.
        val p = items[i]
        val isSelected = p.id in selectedIds
        val subtitle = PlaylistGroup.label(
            p.name,
            showSubtitle,
            subtitleSeed,
        )
        // Keyed on every input so a selection toggle or new playlist rebuilds the menu instead of
        // reusing a stale one.
        val menu = remember(onSelect, p, onPlay, onAction, isSelected) {
            PlaylistContextMenu(onSelect, onPlay, onAction, p, isSelected)
        }
        contextMenuArea(items = menu) {
            PlaylistCard(p, theme, subtitle, isSelected, coverUrl, onOpen, onSelect, onPlay)
        }
    }
}
