package app.renlevo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.menu.MenuItem
import app.renlevo.desktop.menu.contextMenuArea
import app.renlevo.desktop.librarydoctor.LibraryDoctor
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

@Composable
private fun LazyItemScope.libraryDoctorItem(
    viewModel: LibraryDoctorViewModel,
    onOpenSidebarSettings: (() -> Unit)?,
    isRunning: Boolean,
    isEnabled: Boolean,
    count: Int,
    onFooterClick: () -> Unit,
) {
    val items = buildList {
        add(
            MenuItem.ToggleItem(
                label = "Hide Library Doctor",
                onClick = { LibraryDoctor.hideLibraryDoctor(viewModel) }
            )
        )
        add(MenuItem.Divider)
        // The settings entry is added only when a callback is supplied. The hide entry and the
        // divider are always present.
        if (onOpenSidebarSettings != null) {
            add(
                MenuItem.ToggleItem(
                    label = "Sidebar Settings...",
                    onClick = { invokeAction(onOpenSidebarSettings) }
                )
            )
        }
    }

    contextMenuArea(items = { copyItems(items) }) {
        renderFooter(isRunning, isEnabled, count, onFooterClick)
    }
}

@Composable
private fun renderFooter(
    isRunning: Boolean,
    isEnabled: Boolean,
    count: Int,
    onFooterClick: () -> Unit,
) {
    Footer(
        isRunning = isRunning,
        isEnabled = isEnabled,
        countOverride = count,
        onClick = onFooterClick)
}

@Composable
private fun LazyItemScope.playlistsHeader(
    isCollapsed: Boolean,
    onToggleCollapse: (() -> Unit)?,
    colors: ThemeColors,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .then(onToggleCollapse?.let { Modifier.onPress(it) } ?: Modifier)
                .padding(
                    start = Spacing.edgePadding,
                    top = Spacing.edgePadding,
                    end = Spacing.edgePadding,
                    bottom = Spacing.bottomPadding
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Playlists",
            modifier = Modifier.weight(1f),
            color = colors.textColor(),
            style = Typography.sectionTitle(),
        )
        // The chevron appears only when collapsing is possible, so the row never shows an arrow
        // that does nothing.
        if (onToggleCollapse != null) {
            Icon(
                imageVector =
                    if (isCollapsed) {
                        Icons.AutoMirrored.Filled.KeyboardArrowRight
                    } else {
                        Icons.Filled.KeyboardArrowDown
                    },
                contentDescription = if (isCollapsed) "Expand playlists" else "Collapse playlists",
                modifier = Modifier.size(14.dp),
                tint = colors.textColor(),
            )
        }
    }
}

// Lazy-list key for a pinned playlist row.
private fun pinnedPlaylistKey(pinnedPlaylists: List<Playlist>, index: Int): Any =
    "pinned-" + index + "-" + pinnedPlaylists[index].id

/**
 * The index must be valid for pinnedPlaylists, or the lookup throws.
 */
@Composable
private fun LazyItemScope.pinnedPlaylistItem(
    pinnedPlaylists: List<Playlist>,
    selectedPlaylistId: String?,
    isEditable: Boolean,
    onPlaylistSelect: ((Playlist) -> Unit)?,
    onPinnedReorder: ((Playlist, List<Playlist>) -> Unit)?,
    index: Int,
) {
    val playlist = pinnedPlaylists[index]
    playlistRow(
        playlist = playlist,
        isSelected = playlist.id == selectedPlaylistId,
        isEditable = isEditable,
        onClick = { onPlaylistSelect?.invoke(playlist) },
        onReorder =
            onPinnedReorder?.let { reorder -> { items: List<Playlist> -> reorder(playlist, items) } }
    )
}
