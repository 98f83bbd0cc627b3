package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.LibraryScope
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.SavedServer
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.rockbox.MusicLibrary

/**
 * Adds the library scope row, the Rockbox rows, the sectioned navigation
 * and the pinned playlists into a [LazyListScope].
 */
private fun addSidebarItems(
    libraryScope: LibraryScope,
    onSelectLibraryFolder: ((String) -> Unit)?,
    onSelectAllLibraries: (() -> Unit)?,
    pinnedPlaylists: List<Playlist>,
    pinnedCollapsed: Boolean,
    onTogglePinnedCollapsed: (() -> Unit)?,
    isCollapsed: Boolean,
    rockboxPlayer: MusicLibrary?,
    onOpenRockboxPlayer: (() -> Unit)?,
    rockboxAvailable: Boolean,
    onConnectRockbox: (() -> Unit)?,
    navigationItems: List<NavItem>,
    libraryDoctorEnabled: Boolean,
    libraryDoctor: LibraryDoctorState?,
    rockboxPlaying: Boolean,
    rockboxStatus: String?,
    rockboxBusy: Boolean,
    onRockboxPlayPause: () -> Unit,
    onRockboxCommand: (String) -> Unit,
    onNavigate: (NavItem) -> Unit,
    colors: ThemeColors,
    onHeadingClick: (String) -> Unit,
    style: SidebarStyle,
    selectedItem: NavItem?,
    isEditing: Boolean,
    isReordering: Boolean,
    onToggleItemVisible: (NavItem) -> Unit,
    onReorderNav: (Int, Int) -> Unit,
    dragHeight: MutableState<Dp>,
    dragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    onOpenLibraryDoctor: () -> Unit,
    libraryDoctorIssueCount: Int,
    onRunLibraryDoctor: () -> Unit,
    selectedPlaylistId: String?,
    onSelectPlaylist: (Playlist) -> Unit,
    onReorderPinned: (Int, Int) -> Unit,
    scope: LazyListScope
) {
    // Library-scope picker, shown only when the scope offers a choice
    // and both selection callbacks are wired.
    if (!libraryScope.isEmpty && onSelectLibraryFolder != null && onSelectAllLibraries != null) {
        scope.item(key = "library-scope") {
            LibraryScopePickerRow(libraryScope, isCollapsed, onSelectLibraryFolder, onSelectAllLibraries)
        }
    }
    // Navigation rows, grouped by section.
    NavigationSection.entries.forEach { section ->
        // Rockbox rows render above the LIBRARY section: the player when
        // one is attached, otherwise a connect row.
        if (section == NavigationSection.LIBRARY) {
            if (rockboxPlayer != null && onOpenRockboxPlayer != null) {
                // The Rockbox rows are added before the LIBRARY rows are filtered, so they still
                // appear when that section has no items. An attached player takes precedence over
                // the connect row.
                scope.item(key = "rockbox-player") {
                    RockboxSidebarRow(
                        rockboxPlayer,
                        rockboxPlaying,
                        rockboxStatus,
                        rockboxBusy,
                        onOpenRockboxPlayer,
                        onRockboxPlayPause,
                        onRockboxCommand,
                    )
                }
            } else if (rockboxAvailable && onConnectRockbox != null) {
                scope.item(key = "rockbox-connect") { RockboxConnectRow(onConnectRockbox) }
            }
        }

        // Sections are visited in the declaration order of NavigationSection, which decides the
        // order on screen.
        val rows = navigationItems.filter { it.section == section }
        if (rows.isNotEmpty()) {
            if (section == NavigationSection.BOTTOM) {
                // The divider is added only when the BOTTOM section has rows, so an empty settings
                // area leaves no stray line.
                scope.item(key = "settings-break") { SidebarDividers() }
            }
            val heading = section.heading
            if (heading != null) {
                // The heading text goes into the key, so two sections may both have headings; two
                // sections with the same heading text would produce a duplicate key.
                scope.item(key = "heading-$heading") {
                    PlaylistsHeader(onNavigate, colors, heading, onHeadingClick, style)
                }
            }
            // Keys come from the item id, not the position, so a row's state and drag tracking
            // stay with the item when it is reordered. Ids must not repeat across sections or
            // clash with the fixed keys used here.
            scope.items(rows.size, key = { index -> rows[index].id }) { index ->
                SidebarNavRow(
                    rows,
                    onNavigate,
                    selectedItem,
                    isEditing,
                    isReordering,
                    isCollapsed,
                    onToggleItemVisible,
                    section,
                    onReorderNav,
                    dragHeight,
                    dragIndex,
                    dragOffset,
                    index,
                )
            }
            // Library Doctor row sits at the bottom of the LIBRARY
            // section, just under the nav items above.
            if (section == NavigationSection.LIBRARY && libraryDoctorEnabled && libraryDoctor != null) {
                // This runs only when the LIBRARY section has at least one row, so the doctor row
                // is hidden whenever the section is empty.
                scope.item(key = "library-doctor") {
                    LibraryDoctorIcon(
                        libraryDoctor,
                        onOpenLibraryDoctor,
                        isEditing,
                        isCollapsed,
                        libraryDoctorIssueCount,
                        onRunLibraryDoctor,
                    )
                }
            }
        }
    }

    // PINNED section; its rows are hidden while the section is collapsed,
    // unless there is no toggle to expand it again.
    if (pinnedPlaylists.isNotEmpty()) {
        scope.item(key = "pinned-heading") { PinnedHeader(onTogglePinnedCollapsed, colors, pinnedCollapsed) }
        if (!pinnedCollapsed || onTogglePinnedCollapsed == null) {
            // The "pinned-" prefix keeps these keys apart from navigation item ids in the same
            // lazy list, since a playlist id could equal a nav id and lazy list keys must be
            // unique.
            scope.items(pinnedPlaylists.size, key = { index -> "pinned-${pinnedPlaylists[index].id}" }) { index ->
                PlaylistRow(pinnedPlaylists, selectedPlaylistId, isCollapsed, onSelectPlaylist, onReorderPinned, index)
            }
        }
    }
}

/** Whether [server] points at the same base URL and user as [config]. */
private fun isActiveServer(config: ServerConfig?, server: SavedServer): Boolean =
    server.config.baseUrl == config?.baseUrl && server.config.username == config?.username

/**
 * Dropdown content of [LibraryScopePickerRow]: an "All Libraries" entry that
 * also closes the menu, a divider, then one entry per music folder.
 */
@Composable
private fun ColumnScope.LibraryScopeMenuItems(
    libraryScope: LibraryScope,
    onSelectAll: () -> Unit,
    colors: ThemeColors,
    menuExpanded: MutableState<Boolean>,
    onSelectFolder: (String) -> Unit,
) {
    LibraryScopeMenuItem(
        "All Libraries",
        libraryScope.allSelected,
        remember(onSelectAll) {
            {
                // Only this entry closes the menu. Folder entries leave it open.
                menuExpanded.value = false
                onSelectAll()
            }
        },
    )
    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
    // Each folder's handler is remembered against that folder, so a changed folder list gets new
    // lambdas instead of reusing ones for other folders.
    libraryScope.folders.forEach { folder ->
        LibraryScopeMenuItem(
            folder.name,
            libraryScope.isSelected(folder.id),
            remember(onSelectFolder, folder) { { onSelectFolder(folder.id) } },
        )
    }
}
