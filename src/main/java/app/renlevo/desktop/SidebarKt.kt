package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.LibraryScope
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.SavedServer
import app.renlevo.desktop.librarydoctor.IssueStore
import app.renlevo.desktop.librarydoctor.LibraryDoctor
import app.renlevo.desktop.rockbox.MusicLibrary

// Sidebar width limits; below the collapse threshold the sidebar is drawn in its compact form.
private val MinWidth = 176.dp
private val DefaultWidth = 240.dp
private val MaxWidth = 300.dp
private val CollapseThreshold = 200.dp

@Composable
fun Sidebar(
	selectedItem: SidebarItem,
	onSelect: (SidebarItem) -> Unit,
	modifier: Modifier = Modifier,
	width: Dp = DefaultWidth,
	onWidthChange: ((Dp) -> Unit)? = null,
	musicLibrary: MusicLibrary? = null,
	showFavourites: Boolean = false,
	showLibrary: Boolean = false,
	searchText: String? = null,
	showSearch: Boolean = false,
	onSearchClick: (() -> Unit)? = null,
	onSettingsClick: (() -> Unit)? = null,
	onHelpClick: (() -> Unit)? = null,
	onPlaylistClick: ((SidebarAction) -> Unit)? = null,
	savedServerNames: List<String> = emptyList(),
	savedServerHostnames: List<String> = emptyList(),
	showAllServers: Boolean = true,
	showOpenAllServers: Boolean = true,
	onOpenServer: ((SidebarItem) -> Unit)? = null,
	onReorderServer: ((SidebarItem) -> Unit)? = null,
	showAlbumSearch: (() -> Unit)? = null,
	onAlbumSearchAction: (() -> Unit)? = null,
	onAlbumSearchFetch: ((Int, Int) -> Unit)? = null,
	favouriteServers: List<Playlist> = emptyList(),
	activePlaylistId: String? = null,
	onQuickShare: ((Playlist) -> Unit)? = null,
	onQuickPlaylist: ((Playlist, List<String>) -> Unit)? = null,
	showAiServers: Boolean = false,
	onToggleAiServer: (() -> Unit)? = null,
	serverFilter: FilterType? = FilterType.ALL,
	onSetFilter: ((FilterType) -> Unit)? = null,
	servers: List<SavedServer> = emptyList(),
	activeConfig: ServerConfig? = null,
	onServerSelect: ((SavedServer) -> Unit)? = null,
	showRockbox: Boolean = false,
	rockboxDeviceName: String? = null,
	onRockboxSwitch: (() -> Unit)? = null,
	onShowConnectDialog: (() -> Unit)? = null,
	onConnectRockbox: (() -> Unit)? = null,
	scope: LibraryScope = LibraryScope(),
	onScopeChange: ((String) -> Unit)? = null,
	onOpenDoctor: (() -> Unit)? = null,
	doctor: LibraryDoctor? = null,
	onHideDoctor: (() -> Unit)? = null,
) {
	val colors = AppTheme.colors
	val pinnedNames = SidebarOrder.visibleItems(savedServerNames, savedServerHostnames, showAllServers, showOpenAllServers)
	// With no doctor, no flow is collected and issues stay empty.
	val issues = doctor?.issueStore?.issues?.collectAsState()?.value ?: emptyMap()
	// The doctor section needs a doctor, a hide callback and at least one issue.
	val showDoctor = doctor != null && onHideDoctor != null && IssueStore.hasIssues(issues)
	val isScanning = doctor?.scanState?.collectAsState()?.value?.isRunning ?: false
	val progress: Int = doctor?.service?.status?.collectAsState()?.value?.count ?: 0
	// Width while the resize handle is being dragged; null when not dragging.
	var dragWidth by remember { mutableStateOf<Dp?>(null) }
	// Both the live drag width and the stored width are clamped, so a stored 320dp draws at 300dp
	// and 150dp draws at 176dp.
	val sidebarWidth = (dragWidth ?: width).coerceIn(MinWidth, MaxWidth)
	// Compact form from 176dp up to just under 200dp; 200dp itself is drawn full.
	val collapsed = sidebarWidth < CollapseThreshold
	// An id that matches none of the favourites counts as no active playlist.
	val hasActivePlaylist = activePlaylistId != null && favouriteServers.any { it.id == activePlaylistId }
	// Held at this level and passed into the list content, so the values survive when list items
	// scroll out of the LazyColumn.
	val statsJob = remember { mutableStateOf<Int?>(null) }
	val px = remember { mutableStateOf(0f) }
	val playlistCount = remember { mutableStateOf(0) }
	val itemMenu = { item: SidebarItem ->
		buildSidebarMenuItems(
			onOpenServer,
			savedServerNames,
			savedServerHostnames,
			showAlbumSearch,
			doctor,
			onAlbumSearchAction,
			onReorderServer,
			showDoctor,
			item,
		)
	}
	Row(modifier.fillMaxHeight()) {
		Column(
			Modifier
				.width(sidebarWidth)
				.fillMaxHeight()
				.background(colors.sidebarBackground),
		) {
			// The weight makes the list take the leftover height, which keeps the server switcher
			// at the bottom.
			LazyColumn(
				modifier = Modifier.weight(1f).padding(vertical = Dimens.paddingSmall),
				verticalArrangement = Arrangement.spacedBy(1.dp),
			) {
				sidebarListContent(
					scope,
					onScopeChange,
					onOpenDoctor,
					favouriteServers,
					showAiServers,
					onToggleAiServer,
					collapsed,
					musicLibrary,
					onSearchClick,
					showFavourites,
					onSettingsClick,
					pinnedNames,
					showDoctor,
					doctor,
					showLibrary,
					searchText,
					showSearch,
					onHelpClick,
					onPlaylistClick,
					itemMenu,
					colors,
					onSetFilter,
					serverFilter,
					selectedItem,
					isScanning,
					hasActivePlaylist,
					onSelect,
					onAlbumSearchFetch,
					statsJob,
					px,
					playlistCount,
					onAlbumSearchAction,
					progress,
					onHideDoctor,
					activePlaylistId,
					onQuickShare,
					onQuickPlaylist,
					this,
				)
			}
			// A switcher needs at least two servers and a select handler.
			if (servers.size >= 2 && onServerSelect != null) {
				ServerSwitcher(
					servers,
					activeConfig,
					onServerSelect,
					showRockbox,
					rockboxDeviceName,
					onRockboxSwitch,
					onShowConnectDialog,
					onConnectRockbox,
				)
			}
		}
		// Drag handle on the right edge; the new width is reported once the drag ends.
		onWidthChange?.let { onResize ->
			Box(
				Modifier
					.width(4.dp)
					.fillMaxHeight()
					.pointerInput(Unit) {
						// Each drag step adds its pixel delta, converted to dp, to the running
						// drag width, or to the committed width on the first step, and clamps the
						// result every time, so overshooting past a limit never builds up. For
						// example, at 240dp a +80dp drag gives 300dp, not 320dp. The start resets
						// to null, so each drag begins from the committed width. The parent hears
						// the width only in onDragEnd, and a cancelled drag drops it.
						detectDragGestures(
							onDragStart = { dragWidth = null },
							onDragEnd = {
								dragWidth?.let { onResize(it) }
								dragWidth = null
							},
							onDragCancel = { dragWidth = null },
							onDrag = { change, dragAmount ->
								change.consume()
								val startWidth = dragWidth ?: width
								dragWidth = (startWidth + dragAmount.x.toDp()).coerceIn(MinWidth, MaxWidth)
							},
						)
					}
					.background(colors.divider),
			)
		}
	}
}
