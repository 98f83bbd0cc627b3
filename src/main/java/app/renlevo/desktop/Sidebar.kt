/*
 * Builds the desktop sidebar in Compose, along with the drag-and-drop code its rows use. Sidebar
 * works out the visible navigation rows, the clamped width and the shared reorder-drag state. It
 * then hands all of this to addSidebarItems, which fills a LazyColumn in a fixed order: scope
 * picker, Rockbox rows, each SidebarSection with its heading and rows, the Library Doctor row,
 * then the pinned playlists; the server switcher sits below the list. Drag payloads are text lines
 * made of a prefix followed by an id, such as nb.track: and an id; rockboxDragSource and
 * withDragSource write them, and prefixDropTarget and rockboxDropTarget read them back through
 * readDropText. Both drop targets register with SessionRegistry on entry and unregister on exit or
 * end, and they deliver a drop only when SessionRegistry.tryActivate() returns true.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.outlined.ArrowCircleDown as OutlinedArrowCircleDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.renlevo.android.model.AccentColor
import app.renlevo.android.model.LibraryState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.SavedServer
import app.renlevo.desktop.librarydoctor.IssueStore
import app.renlevo.desktop.librarydoctor.LibraryDoctor
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.scenes.MenuItem
import app.renlevo.desktop.scenes.contextMenuArea
import app.renlevo.desktop.scenes.MenuButton
import app.renlevo.desktop.artwork.BitmapLoader
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.net.URI
import kotlin.math.min

// Sidebar width limits; below the collapse threshold the sidebar is drawn in its compact form.
private val MinWidth = 176.dp
/**
 * With these limits a width of 240dp is drawn in the full form and 190dp in the compact form,
 * while Sidebar clamps a stored 400dp to 300dp before using it.
 */
private val DefaultWidth = 240.dp
private val MaxWidth = 300.dp
private val CollapseThreshold = 200.dp

/**
 * The window's navigation column: the Library scope picker, the Rockbox rows, the navigation rows
 * in their sections (the Library rows can be dragged into another order and hidden), the Library
 * Doctor row, the pinned playlists and, with two or more saved servers, the server switcher at
 * the bottom. Its right edge drags to resize it; [onWidthChange] hears the width a drag ends on.
 */
@Composable
fun Sidebar(
	selectedItem: SidebarItem,
	onSelect: (SidebarItem) -> Unit,
	modifier: Modifier = Modifier,
	width: Dp = DefaultWidth,
	onWidthChange: ((Dp) -> Unit)? = null,
	rockboxDeviceName: String? = null,
	rockboxAvailable: Boolean = false,
	onOpenRockbox: (() -> Unit)? = null,
	onConnectRockbox: (() -> Unit)? = null,
	rockboxConnected: Boolean = false,
	rockboxStatus: String? = null,
	onEjectRockbox: (() -> Unit)? = null,
	onRockboxDrop: ((Target) -> Unit)? = null,
	sidebarOrder: List<String> = emptyList(),
	hiddenItems: List<String> = emptyList(),
	showListeningStats: Boolean = true,
	showComposers: Boolean = true,
	onHideItem: ((SidebarItem) -> Unit)? = null,
	onShowItem: ((SidebarItem) -> Unit)? = null,
	onShowAllItems: (() -> Unit)? = null,
	onOpenSidebarSettings: (() -> Unit)? = null,
	onReorder: ((Int, Int) -> Unit)? = null,
	pinnedPlaylists: List<Playlist> = emptyList(),
	activePlaylistId: String? = null,
	playingPlaylistId: String? = null,
	onOpenPlaylist: ((Playlist) -> Unit)? = null,
	onDropOnPlaylist: ((Playlist, List<String>) -> Unit)? = null,
	pinnedCollapsed: Boolean = false,
	onTogglePinnedCollapsed: (() -> Unit)? = null,
	libraryFilter: FilterType = FilterType.ALL,
	onSetFilter: ((FilterType) -> Unit)? = null,
	servers: List<SavedServer> = emptyList(),
	activeConfig: ServerConfig? = null,
	onServerSelect: ((SavedServer) -> Unit)? = null,
	isSwitching: Boolean = false,
	switchError: String? = null,
	onDismissSwitchError: (() -> Unit)? = null,
	onSaveServer: (() -> Unit)? = null,
	onManageServers: (() -> Unit)? = null,
	scope: LibraryState = LibraryState(),
	onScopeChange: ((String) -> Unit)? = null,
	onSelectAllLibraries: (() -> Unit)? = null,
	onOpenDoctor: (() -> Unit)? = null,
	doctor: LibraryDoctorViewModel? = null,
) {
	// Theme colours are read once here and passed down to the headings built inside the lazy list.
	val colors = AppTheme.colors
	// NavItemResolver turns the stored order, the hidden names and the two show flags into the
	// visible rows; addSidebarItems later splits this one list by section.
	val visibleItems = NavItemResolver.resolveVisibleItems(sidebarOrder, hiddenItems, showListeningStats, showComposers)
	// Without a doctor view model the safe-call chain yields null, so the issues map falls back to
	// empty and showDoctor below is false.
	val issues = doctor?.doctor?.issueStore?.issues?.collectAsState()?.value ?: emptyMap()
	val doctorInSidebar = doctor?.showInSidebar?.collectAsState()?.value ?: false
	// The doctor section needs a doctor kept in the sidebar and at least one issue.
	val showDoctor = doctor != null && doctorInSidebar && IssueStore.hasIssues(issues)
	// A missing doctor or scan state counts as not running; the flag only changes the Library
	// Doctor row's text style.
	val isScanning = doctor?.doctor?.scanState?.collectAsState()?.value?.isRunning ?: false
	// The badge number comes from the service status rather than from the issues map above, and
	// zero hides the badge in LibraryDoctorSidebarRow.
	val issueCount: Int = doctor?.doctor?.service?.status?.collectAsState()?.value?.count ?: 0
	// Width while the resize handle is being dragged; null when not dragging.
	var dragWidth by remember { mutableStateOf<Dp?>(null) }
	// A width from a drag in progress takes precedence over the stored width, and either one is
	// clamped: 320dp becomes 300dp and 150dp becomes 176dp.
	val sidebarWidth = (dragWidth ?: width).coerceIn(MinWidth, MaxWidth)
	// For example, dragging to 190dp sets collapsed to true, which hides the scope name in the
	// picker and the Rockbox status line.
	val collapsed = sidebarWidth < CollapseThreshold
	// An id that matches none of the pinned playlists counts as no active playlist.
	val hasActivePlaylist = activePlaylistId != null && pinnedPlaylists.any { it.id == activePlaylistId }
	// These three states live here so every row of the lazy list shares them: the index of the row
	// being dragged, its vertical offset in pixels, and the height measured from the first Library
	// row.
	val dragIndex = remember { mutableStateOf<Int?>(null) }
	val dragOffset = remember { mutableStateOf(0f) }
	val rowHeight = remember { mutableStateOf(0) }
	// The list state is hoisted so the effect below can read the scroll position and move it.
	val listState = rememberLazyListState()
	// The list keeps its first row in view when a row is added above it, as the scope picker is once
	// the folders load; a list at its top stays at its top.
	LaunchedEffect(scope.folders.size > 1) {
		// For example, a list showing index 1 when the picker is inserted at index 0 is moved back
		// to index 0, while a list scrolled further down is left where it is.
		if (listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0)
	}
	// The menu builder is rebuilt on each composition, so it always closes over the current order,
	// hidden list and callbacks; headings call it with null and rows call it with their own item.
	val itemMenu = { item: SidebarItem? ->
		sidebarContextMenuItems(
			onHideItem,
			sidebarOrder,
			hiddenItems,
			onShowAllItems,
			doctor,
			onOpenSidebarSettings,
			onShowItem,
			doctorInSidebar,
			item,
		)
	}
	// The row holds the sidebar column and, when resizing is wired, a 4dp drag handle on its
	// right.
	Row(modifier.fillMaxHeight()) {
		Column(
			Modifier
				.width(sidebarWidth)
				.fillMaxHeight()
				.background(colors.sidebarBackground),
		) {
			// weight(1f) gives the list the height left over once the server switcher is placed,
			// so the switcher stays at the bottom of the column.
			LazyColumn(
				state = listState,
				modifier = Modifier.weight(1f).padding(vertical = Dimens.paddingSmall),
				verticalArrangement = Arrangement.spacedBy(1.dp),
			) {
				// The LazyColumn's receiver is passed as the last argument, so addSidebarItems can
				// add keyed items to this list.
				addSidebarItems(
					scope,
					onScopeChange,
					onSelectAllLibraries,
					pinnedPlaylists,
					pinnedCollapsed,
					onTogglePinnedCollapsed,
					collapsed,
					rockboxDeviceName,
					onOpenRockbox,
					rockboxAvailable,
					onConnectRockbox,
					visibleItems,
					showDoctor,
					doctor,
					rockboxConnected,
					rockboxStatus,
					onEjectRockbox,
					onRockboxDrop,
					itemMenu,
					colors,
					onSetFilter,
					libraryFilter,
					selectedItem,
					isScanning,
					hasActivePlaylist,
					onSelect,
					onReorder,
					dragIndex,
					dragOffset,
					rowHeight,
					onOpenSidebarSettings,
					issueCount,
					onOpenDoctor,
					activePlaylistId,
					playingPlaylistId,
					onOpenPlaylist,
					onDropOnPlaylist,
					this,
				)
			}
			// With fewer than two saved servers, or no select callback, there is nothing to switch
			// to and no switcher row is drawn.
			if (servers.size >= 2 && onServerSelect != null) {
				ServerSwitchRow(
					servers,
					activeConfig,
					onServerSelect,
					isSwitching,
					switchError,
					onDismissSwitchError,
					onSaveServer,
					onManageServers,
				)
			}
		}
		// Drag handle on the right edge; the new width is reported once the drag ends.
		onWidthChange?.let { onResize ->
			Box(
				Modifier
					.width(4.dp)
					.fillMaxHeight()
					.pointerInput(width) {
						// The detector is keyed on width, so it restarts when the stored width
						// changes after a drag. Each move adds its x distance to the width reached
						// so far (to width on the first move) and clamps the sum. On end, only a
						// width that actually moved is reported; cancel drops it. For example,
						// from 240dp, moves of +30dp then +40dp give 270dp and then 300dp, because
						// 310dp is clamped.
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

/**
 * Wraps the Library Doctor row in a context menu: Hide Library Doctor, a divider and, when a
 * settings callback exists, Sidebar Settings.
 */
@Composable
private fun LazyItemScope.libraryDoctorItem(
    viewModel: LibraryDoctorViewModel,
    onOpenSidebarSettings: (() -> Unit)?,
    isRunning: Boolean,
    isSelected: Boolean,
    count: Int,
    onFooterClick: () -> Unit,
) {
    // Hiding goes through LibraryDoctor.hideLibraryDoctor with this view model; the settings entry
    // calls its callback through invokeAction.
    val items = buildList {
        add(
            MenuItem.ToggleItem(
                label = "Hide Library Doctor",
                onClick = { LibraryDoctor.hideLibraryDoctor(viewModel) }
            )
        )
        add(MenuItem.Divider)
        if (onOpenSidebarSettings != null) {
            add(
                MenuItem.ToggleItem(
                    label = "Sidebar Settings...",
                    onClick = { invokeAction(onOpenSidebarSettings) }
                )
            )
        }
    }

    // copyItems returns the list as it is, so the menu shows exactly the items built above.
    contextMenuArea(items = { copyItems(items) }) {
        renderFooter(isRunning, isSelected, count, onFooterClick)
    }
}

// The row is emphasized while a check runs.
@Composable
private fun renderFooter(
    isRunning: Boolean,
    isSelected: Boolean,
    count: Int,
    onFooterClick: () -> Unit,
) {
    // count goes through unchanged, so a count of zero or less shows no badge.
    LibraryDoctorSidebarRow(
        selected = isSelected,
        emphasized = isRunning,
        count = count,
        onClick = onFooterClick)
}

/**
 * Heading for the pinned playlists. The whole row toggles collapse and the arrow shows the current
 * state, but only when a toggle callback is given.
 */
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
        // Without a toggle the section cannot collapse, so no arrow is drawn.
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
 * Builds one pinned row from the list and an index. isActive follows the open playlist and inQueue
 * follows the playing one. The drop callback is bound to this playlist, so the row only has to
 * pass along the dropped ids.
 */
@Composable
private fun LazyItemScope.pinnedPlaylistItem(
    pinnedPlaylists: List<Playlist>,
    selectedPlaylistId: String?,
    playingPlaylistId: String?,
    onPlaylistSelect: ((Playlist) -> Unit)?,
    onDropTracks: ((Playlist, List<String>) -> Unit)?,
    index: Int,
) {
    val playlist = pinnedPlaylists[index]
    PinnedPlaylistRow(
        playlist = playlist,
        isActive = playlist.id == selectedPlaylistId,
        inQueue = playlist.id == playingPlaylistId,
        onPlay = { onPlaylistSelect?.invoke(playlist) },
        onDropTrackIds =
            onDropTracks?.let { drop -> { ids: List<String> -> drop(playlist, ids) } }
    )
}

/** Server switcher row: error message, collapsed server button,
 * inline expanded server list, and "Save This Server" / "Manage Servers..." action rows. */
@Composable
private fun ServerSwitchRow(
    list: List<SavedServer>,
    config: ServerConfig?,
    onServerSelected: (SavedServer) -> Unit,
    isSwitching: Boolean,
    errorMessage: String?,
    onRetry: (() -> Unit)?,
    onSaveServer: (() -> Unit)?,
    onManageServers: (() -> Unit)?,
) {
    val colors = AppTheme.colors
    var expanded by remember { mutableStateOf(false) }
    // Remembered per config. The match compares only the base URL and the username, so a saved
    // entry with a different password still counts as the current server.
    val isCurrent = remember(config) { { server: SavedServer -> server.matchesConfig(config) } }
    val currentServer = list.firstOrNull { isCurrent(it) }
    // The button label is the matching saved server's display name, with the username in brackets
    // when one is set. Failing a match, it is the host of the configured base URL, or the raw URL
    // when URI parsing throws or yields no host, as happens for text without a scheme. With no
    // config it is "No server".
    val currentLabel = currentServer?.let { server ->
        if (server.username.isBlank()) server.displayName
        else "${server.displayName} (${server.username})"
    } ?: (config?.baseUrl?.let { runCatching { URI(it).host }.getOrNull() ?: it } ?: "No server")

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.itemSpacing),
    ) {
        // -- Error state --
        if (errorMessage != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = Dimens.itemPaddingHorizontal,
                        vertical = Dimens.itemPaddingVertical,
                    ),
            ) {
                Text(
                    text = "Couldn't Switch Server",
                    color = colors.error,
                    style = Typography.labelStyle(),
                )
                Text(
                    text = errorMessage,
                    color = colors.textPrimary,
                    style = Typography.bodyStyle(),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The OK link appears only with a callback; Sidebar passes onDismissSwitchError as
                // this callback.
                if (onRetry != null) {
                    Text(
                        text = "OK",
                        color = colors.accent,
                        style = Typography.labelStyle(),
                        modifier = Modifier
                            .onPress(onRetry)
                            .padding(top = 2.dp),
                    )
                }
            }
        }

        // -- Collapsed switcher button --
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (!isSwitching) Modifier.onPress { expanded = !expanded } else Modifier)
                .padding(
                    horizontal = Dimens.itemPaddingHorizontal,
                    vertical = Dimens.itemSpacing,
                ),
            horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While a switch runs, the icon becomes the accent-tinted refresh icon, and the press
            // modifier above is dropped so the list cannot be opened.
            Icon(
                imageVector = if (isSwitching) Icons.Filled.Autorenew else Icons.Filled.Storage,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (isSwitching) colors.accent else colors.textMuted,
            )
            Text(
                text = currentLabel,
                color = colors.textPrimary,
                style = Typography.labelStyle(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowDown
                    else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = if (expanded) "Hide servers" else "Show servers",
                modifier = Modifier.size(14.dp),
                tint = colors.textMuted,
            )
        }

        // -- Expanded server list (inline) --
        if (expanded && !isSwitching) {
            // The current server is left out of the list, so only other servers are offered.
            val otherServers = list.filter { !isCurrent(it) }
            for (server in otherServers) {
                // Servers without a stored password are listed but cannot be switched to.
                val switchable = server.config.password.isNotBlank()
                val label = if (server.username.isBlank()) server.displayName
                    else "${server.displayName} (${server.username})"
                Text(
                    text = label,
                    color = if (switchable) colors.textPrimary else colors.textMuted,
                    style = Typography.subtitleStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (switchable) Modifier.onPress {
                            // Choosing a server closes the list; the switch itself, and the
                            // isSwitching and error states, come from the caller.
                            onServerSelected(server)
                            expanded = false
                        }
                        else Modifier)
                        .padding(
                            start = Dimens.itemPaddingStart,
                            end = Dimens.itemPaddingHorizontal,
                            top = 6.dp,
                            bottom = 6.dp,
                        ),
                )
            }
            // Saving is offered only when the current connection matches none of the saved
            // servers.
            if (onSaveServer != null && list.none { isCurrent(it) }) {
                SwitcherActionRow("Save This Server", onSaveServer)
            }
            if (onManageServers != null) {
                SwitcherActionRow("Manage Servers...", onManageServers)
            }
        }
    }
}

/**
 * A null config never matches, so with no connection no saved server counts as current and every
 * one of them is listed.
 */
private fun SavedServer.matchesConfig(config: ServerConfig?): Boolean {
    val current = config ?: return false
    return this.config.baseUrl == current.baseUrl && this.config.username == current.username
}

/**
 * Full-width single-line action text that calls onClick on press; used for the save and manage
 * entries.
 */
@Composable
private fun SwitcherActionRow(label: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .onPress(onClick)
            .padding(
                start = Spacing.rowStart(),
                top = 6.dp,
                end = Spacing.rowEnd(),
                bottom = 6.dp,
            ),
        color = colors.actionText(),
        maxLines = 1,
        style = AppTypography.rowText(),
    )
}

/**
 * One pinned playlist row: a press calls onPlay, and with a drop callback the row also accepts
 * dragged tracks.
 */
@Composable
private fun PinnedPlaylistRow(
    playlist: Playlist,
    isActive: Boolean,
    inQueue: Boolean,
    onPlay: () -> Unit,
    onDropTrackIds: ((List<String>) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    // This flag is set only by the drop target's onActive, so the faded pill marks a track drag
    // over the row, not pointer hover.
    var hovered = remember { mutableStateOf(false) }
    // Active takes precedence over drag-over, so an active row keeps its full pill even while
    // something is dragged over it; the faded pill is 45% alpha.
    val background = when {
        isActive -> sidebarSelectedPill()
        hovered.value -> sidebarSelectedPill().copy(alpha = 0.45f)
        else -> Color.Transparent
    }
    // The drop target sits after the background and before the clickable. Only lines that start
    // with nb.track: reach onDropTrackIds, with the prefix removed.
    val rowModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 6.dp)
        .clip(RoundedCornerShape(AppShapes.rowCornerRadius()))
        .background(background)
        .let { base ->
            if (onDropTrackIds == null) base
            else base.prefixDropTarget(
                prefix = "nb.track:",
                onActive = { hovered.value = it },
                onLines = onDropTrackIds,
            )
        }
        .hoverable(interactionSource)
        .clickable(interactionSource = interactionSource, indication = null, onClick = onPlay)
        .padding(horizontal = Spacing.rowHorizontal(), vertical = 6.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tint order: an active row uses the pill text colour, the playing playlist uses the
        // primary colour, and any other row uses the secondary colour.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.QueueMusic,
            contentDescription = null,
            modifier = Modifier.Companion.size(16.dp),
            tint = when {
                isActive -> onSidebarPill()
                inQueue -> colors.textPrimary
                else -> colors.textSecondary
            },
        )
        // The playing playlist gets the emphasized text style, whether or not it is also the
        // active one.
        Text(
            text = playlist.name,
            modifier = Modifier.Companion.weight(1f),
            color = if (isActive) onSidebarPill() else colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (inQueue) AppTypography.rowTextEmphasis() else AppTypography.rowText(),
        )
    }
}

/**
 * The row shows the current scope, emphasized while it leaves folders out; the compact sidebar
 * leaves the scope's name out. Its menu offers "All Libraries" and a tick per music folder.
 */
@Composable
private fun LibraryScopePickerRow(
    scope: LibraryState,
    compact: Boolean,
    onScopeChange: (String) -> Unit,
    onSelectAll: () -> Unit,
) {
    val colors = AppTheme.colors
    // Menu visibility is local. The row click toggles it, and dismissal or "All Libraries" closes
    // it; folder entries leave it open.
    val menuOpen = remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the row, so the menu opens at the picker.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp)
                .clip(RoundedCornerShape(Shapes.small))
                .clickable { menuOpen.value = !menuOpen.value }
                .padding(horizontal = Dimens.horizontal, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Filled.FilterNone,
                contentDescription = null,
                tint = colors.primaryText,
                modifier = Modifier.size(16.dp),
            )
            Text(
                "Libraries",
                color = colors.primaryText,
                style = if (!scope.isAll) AppTypography.labelEmphasized else AppTypography.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This empty weighted Box pushes the scope name and the arrow to the right edge.
            Box(Modifier.weight(1f))
            if (!compact) {
                Text(
                    LibraryLabels.libraryLabel(scope),
                    color = colors.secondaryText(),
                    style = AppTypography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                Icons.Filled.UnfoldMore,
                contentDescription = null,
                tint = colors.tertiaryText,
                modifier = Modifier.size(12.dp),
            )
        }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
            modifier = Modifier.background(colors.menuBackground),
        ) {
            LibraryScopeMenuItems(scope, onSelectAll, colors, menuOpen, onScopeChange)
        }
    }
}

/**
 * One dropdown entry: a selected entry shows a check, otherwise a spacer of the same size keeps
 * the names aligned.
 */
@Composable
private fun LibraryMenuRow(name: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    DropdownMenuItem(
        text = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (selected) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        tint = colors.primaryText,
                        modifier = Modifier.size(16.dp),
                    )
                } else {
                    Spacer(Modifier.size(16.dp))
                }
                Text(
                    name,
                    color = if (selected) colors.primaryText else colors.secondaryText(),
                    style = if (selected) AppTypography.labelEmphasized else AppTypography.label,
                )
            }
        },
        onClick = onClick,
    )
}

// One selectable sidebar row: leading icon, label and an optional trailing drag handle
// that is shown while the selected row is hovered.
@Composable
private fun SidebarRow(
    item: SidebarItem,
    selected: Boolean,
    emphasized: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (Modifier.() -> Modifier)? = null
) {
    val colors = AppTheme.colors
    val rowInteractionSource = remember { MutableInteractionSource() }
    // Hover is read from the same interaction source that the clickable and hoverable use.
    val hovered by rowInteractionSource.collectIsHoveredAsState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(Shapes.rowCornerRadius()))
            .background(if (selected) sidebarSelectedPill() else Color.Transparent)
            .hoverable(interactionSource = rowInteractionSource)
            .clickable(
                interactionSource = rowInteractionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = Spacing.rowHorizontalPadding, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            item.icon,
            null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) onSidebarPill() else colors.textMuted
        )
        Text(
            item.label,
            modifier = Modifier.weight(1f),
            color = if (selected) onSidebarPill() else colors.textMuted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (emphasized) Typography.labelEmphasized else Typography.label
        )
        if (trailing != null) {
            // The trailing modifier, which carries the reorder gesture, is attached only while the
            // selected row is hovered. The 16dp box is kept either way, so the label width does
            // not change.
            val showTrailing = selected && hovered
            Box(
                modifier = (if (showTrailing) trailing(Modifier) else Modifier).size(16.dp),
                contentAlignment = Alignment.Center
            ) {
                if (showTrailing) {
                    Icon(
                        imageVector = Icons.Filled.DragHandle,
                        contentDescription = "Drag to reorder",
                        modifier = Modifier.size(14.dp),
                        tint = onSidebarPill()
                    )
                }
            }
        }
    }
}

/**
 * Library Doctor row. When selected it uses the pill colours, and its badge swaps them: a
 * pill-text background behind a pill-coloured number.
 */
@Composable
private fun LibraryDoctorSidebarRow(
    selected: Boolean,
    emphasized: Boolean,
    count: Int,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    val textColor = if (selected) onSidebarPill() else colors.secondaryText()
    val countBg = if (selected) onSidebarPill() else colors.badgeBackground
    val countFg = if (selected) sidebarSelectedPill() else Color.White
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(AppShapes.sidebarRowRadius))
            .background(if (selected) sidebarSelectedPill() else Color.Transparent)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = Dimens.sidebarRowPadding, vertical = 9.dp),
    ) {
        Icon(
            imageVector = SidebarItem.LIBRARY_DOCTOR.icon,
            contentDescription = null,
            tint = textColor,
            modifier = Modifier.size(16.dp),
        )
        Text(
            "Library Doctor",
            color = textColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (emphasized) AppTypography.labelEmphasized else AppTypography.label,
            modifier = Modifier.weight(1f),
        )
        // The badge appears only for a positive count and carries a spoken description of that
        // count.
        if (count > 0) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(countBg)
                    .padding(horizontal = 6.dp, vertical = 1.dp)
                    .semantics {
                        setAlbumsAttentionDescription(count, this)
                    },
            ) {
                Text(
                    count.toString(),
                    color = countFg,
                    style = AppTypography.badge.copy(fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

// Text colour drawn on top of the selected pill — picked by contrast so it stays readable
// for any accent.
@Composable
private fun onSidebarPill(): Color {
    // An sRGB Compose colour keeps its ARGB in the upper 32 bits of value, so shifting by 32 and
    // masking with 0xFFFFFF keeps only the RGB. For example, a pill of 0xFF1E88E5 gives hex
    // 1E88E5, and AccentColor.isDark then picks white or black.
    val hex = "%06X".format((sidebarSelectedPill().value shr 32).toInt() and 0xFFFFFF)
    return if (AccentColor.isDark(hex)) Color.White else Color.Black
}

// Fill of the selected pill: the theme accent's RGB, adjusted by AccentColor and made fully opaque.
@Composable
private fun sidebarSelectedPill(): Color {
    // The same RGB extraction as onSidebarPill. FF is put in front of the adjusted hex and the
    // result is parsed in base 16, so Color receives an opaque ARGB value.
    val hex = "%06X".format((AppTheme.colors.accent.value shr 32).toInt() and 0xFFFFFF)
    return Color(("FF" + AccentColor.adjustHex(hex)).toLong(16))
}

/**
 * Rockbox player row with a title, an optional status line and an eject button. Given onTarget, it
 * is also a drop target that turns dropped payloads into Target values.
 */
@Composable
private fun RockboxPlayerRow(
  title: String,
  isSelected: Boolean,
  subtitle: String? = null,
  isConnected: Boolean = false,
  onClick: () -> Unit,
  onEject: (() -> Unit)?,
  onTarget: ((Target) -> Unit)? = null,
) {
  val palette = AppTheme.colors
  // Set only by the drop target while something is dragged over the row.
  val hoverState = remember { mutableStateOf(value = false) }
  // Drag-over takes precedence over selection, so a selected row fades to half alpha while a drag
  // hovers over it.
  val backgroundColor =
    when {
      hoverState.value -> sidebarSelectedPill().copy(alpha = 0.5f)
      isSelected -> sidebarSelectedPill()
      else -> Color.Transparent
    }
  val baseModifier =
    Modifier.fillMaxWidth()
      .padding(horizontal = 6.dp)
      .clip(shape = RoundedCornerShape(size = AppShapes.cornerRadius()))
      .background(color = backgroundColor)
  val rowModifier =
    if (onTarget == null) {
      baseModifier
    } else {
      // Highlights the row while something is dragged over it and forwards dropped items.
      baseModifier.rockboxDropTarget(
        onActive = { setFlagUnit(state = hoverState, z = it) },
        onAlbum = { emitTextEvent(onTarget = onTarget, text = it) },
        onArtist = { emitNameEvent(onTarget = onTarget, name = it) },
        onPlaylist = { emitCodeEvent(onTarget = onTarget, code = it) },
        onTracks = { emitListEvent(onTarget = onTarget, list = it) },
      )
    }
  // Pressing the row opens the player; the eject box below has its own press handler.
  Row(
    modifier =
      rowModifier
        .onPress(onClick = onClick)
        .padding(horizontal = Dimens.sidebarHorizontalPadding(), vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    val rowIcon = if (isConnected) Icons.Filled.CheckCircle else Icons.Filled.Storage
    // A selected row uses the pill text colour; otherwise a connected device shows the success
    // colour, paired with the check icon above.
    val rowIconTint =
      when {
        isSelected -> onSidebarPill()
        isConnected -> AppTheme.colors.success
        else -> AppTheme.colors.iconTint
      }
    Icon(
      imageVector = rowIcon,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = rowIconTint,
    )
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = title,
        color = if (isSelected) onSidebarPill() else palette.textPrimary,
        style = AppTypography.primaryText(),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // addSidebarItems passes null for the compact sidebar, so the status line disappears there.
      if (subtitle != null) {
        Text(
          text = subtitle,
          color =
            when {
              isSelected -> onSidebarPill().copy(alpha = 0.9f)
              isConnected -> AppTheme.colors.success
              else -> palette.textSecondary
            },
          style = AppTypography.secondaryText(),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    if (onEject != null) {
      Box(
        modifier = Modifier.size(16.dp).onPress(onClick = onEject),
        contentAlignment = Alignment.Center,
      ) {
        val ejectTint = if (isSelected) onSidebarPill().copy(alpha = 0.9f) else palette.textSecondary
        Icon(
          imageVector = Icons.Filled.Eject,
          contentDescription = "Eject",
          modifier = Modifier.size(14.dp),
          tint = ejectTint,
        )
      }
    }
  }
}

/**
 * Shown when a Rockbox device can be connected but no player row is shown; a press runs the
 * connect callback.
 */
@Composable
private fun RockboxConnectRow(onClick: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(AppShapes.medium))
            .onPress(onClick)
            .padding(horizontal = Dimens.sidebarHorizontalPadding(), vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.Storage,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.iconTint
        )
        Text(
            text = "Connect RockBox",
            color = colors.textColor(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Typography.rowLabel()
        )
    }
}

/**
 * Drop target for text payloads whose lines start with prefix. On entry it registers with
 * SessionRegistry, passing a handler for dropped text and a callback that clears the highlight,
 * and then turns the highlight on. Exit and end both unregister it and clear the highlight.
 */
fun Modifier.prefixDropTarget(
    prefix: String,
    onActive: (Boolean) -> Unit,
    onLines: (List<String>) -> Unit,
): Modifier = dragAndDropTarget(
    shouldStartDragAndDrop = { event -> acceptPrefixDrop(prefix, event) },
    target = object : DragAndDropTarget {
        override fun onEntered(event: DragAndDropEvent) {
            AppLog.info("enter prefix=$prefix")
            SessionRegistry.register(
                this,
                { text -> handleDroppedText(text, prefix, onLines) },
                { onActive(false) },
            )
            onActive(true)
        }
        override fun onExited(event: DragAndDropEvent) {
            SessionRegistry.unregister(this)
            onActive(false)
        }
        override fun onEnded(event: DragAndDropEvent) {
            SessionRegistry.unregister(this)
            onActive(false)
        }
        // The highlight is cleared before anything else, so it goes away even when the drop is
        // refused. The drop goes on only when text was read and SessionRegistry.tryActivate()
        // returns true.
        override fun onDrop(event: DragAndDropEvent): Boolean {
            onActive(false)
            val text = readDropText(event)
            AppLog.info("drop prefix=$prefix text=${AppLog.describe(text)}")
            if (text == null || !SessionRegistry.tryActivate()) return false
            return handleDroppedText(text, prefix, onLines)
        }
    }
)

/**
 * Keeps the ids from lines that carry the prefix. For example, with prefix nb.track:, the lines "
 * nb.track:7 ", "nb.album:3" and "nb.track:" give ["7"]: lines are trimmed, other prefixes are
 * dropped and empty ids are removed. With no ids left it returns false and onLines is not called.
 */
fun handleDroppedText(
    text: String,
    prefix: String,
    onLines: (List<String>) -> Unit,
): Boolean {
    val lines = text.lineSequence()
        .map(::trimLine)
        .filter { startsWithPrefix(prefix, it) }
        .map { removePrefixText(prefix, it) }
        .filter(::isNotEmpty)
        .toList()
    if (lines.isEmpty()) return false
    onLines(lines)
    return true
}

/**
 * Drop target for the Rockbox row. It registers with SessionRegistry and handles the highlight as
 * prefixDropTarget does, but it parses the text into an album, artist, playlist or track list, and
 * it only logs move and change events.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.rockboxDropTarget(
    onActive: (Boolean) -> Unit,
    onAlbum: (String) -> Unit,
    onArtist: (String) -> Unit,
    onPlaylist: (String) -> Unit,
    onTracks: (List<String>) -> Unit,
): Modifier = dragAndDropTarget(
    shouldStartDragAndDrop = ::acceptRockboxDrop,
    target = object : DragAndDropTarget {
        override fun onEntered(event: DragAndDropEvent) {
            AppLog.info("enter rockbox action=${event.action}")
            SessionRegistry.register(
                this,
                { text -> handleRockboxText(text, onAlbum, onArtist, onPlaylist, onTracks) },
                { onActive(false) },
            )
            onActive(true)
        }
        override fun onMoved(event: DragAndDropEvent) {
            AppLog.debug("rockbox action=${event.action}")
        }
        override fun onChanged(event: DragAndDropEvent) {
            AppLog.info("changed rockbox action=${event.action}")
        }
        override fun onExited(event: DragAndDropEvent) {
            AppLog.info("exit rockbox")
            SessionRegistry.unregister(this)
            onActive(false)
        }
        override fun onEnded(event: DragAndDropEvent) {
            AppLog.info("ended rockbox")
            SessionRegistry.unregister(this)
            onActive(false)
        }
        override fun onDrop(event: DragAndDropEvent): Boolean {
            onActive(false)
            val text = readDropText(event)
            AppLog.info("drop rockbox text=${AppLog.describe(text)}")
            if (text == null || !SessionRegistry.tryActivate()) return false
            return handleRockboxText(text, onAlbum, onArtist, onPlaylist, onTracks)
        }
    }
)

/**
 * Passes one parsed payload to its callback and returns true; text that parseDropPayload cannot
 * read returns false without calling anything.
 */
fun handleRockboxText(
    text: String,
    onAlbum: (String) -> Unit,
    onArtist: (String) -> Unit,
    onPlaylist: (String) -> Unit,
    onTracks: (List<String>) -> Unit,
): Boolean = when (val target = parseDropPayload(text) ?: return false) {
    is Target.Album -> { onAlbum(target.id); true }
    is Target.Artist -> { onArtist(target.id); true }
    is Target.Playlist -> { onPlaylist(target.id); true }
    is Target.Tracks -> { onTracks(target.ids); true }
}

/**
 * Reads the dragged text, trying the Compose drag data first and then the AWT string flavor.
 * Failures are logged, not thrown, and the result is null when neither way yields a String.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun readDropText(event: DragAndDropEvent): String? {
    runCatching {
        val data = event.dragData()
        // This return leaves the whole function from inside runCatching, so the fallback below
        // runs only when the data is not text or reading it threw.
        if (data is DragData.Text) return data.readText()
        AppLog.info("read dragData was ${data::class.simpleName}")
    }.onFailure { AppLog.info("read dragData threw $it") }
    // Falls back to the AWT string flavor when the drag data is not text
    return runCatching {
        // as? String turns a transfer result that is not a String into null.
        event.awtTransferable.getTransferData(DataFlavor.stringFlavor) as? String
    }.onFailure { AppLog.info("read stringFlavor threw $it") }.getOrNull()
}

/**
 * Reads a payload with a fixed priority: album, then artist, then playlist, then tracks, after
 * trimming lines and dropping blank ones. For example, "nb.track:1", "nb.album:9", "nb.album:4"
 * gives Album 9: albums win, and only the first album id counts. Only tracks keep every id, so
 * "nb.track:1", "nb.track:2" gives Tracks [1, 2]; anything else gives null.
 */
fun parseDropPayload(text: String): Target? {
    val lines = text.lineSequence()
        .map(::trimRockboxLine)
        .filter(::isRockboxLineNotEmpty)
        .toList()
    stripPrefixEntries(lines, "nb.album:").firstOrNull()?.let { return Target.Album(it) }
    stripPrefixEntries(lines, "nb.artist:").firstOrNull()?.let { return Target.Artist(it) }
    stripPrefixEntries(lines, "nb.plfull:").firstOrNull()?.let { return Target.Playlist(it) }
    stripPrefixEntries(lines, "nb.track:").takeIf { it.isNotEmpty() }
        ?.let { return Target.Tracks(it) }
    return null
}

/**
 * Writes the format that parseDropPayload reads: prefix nb.track: with ["1", "2"] gives two lines,
 * nb.track:1 and nb.track:2, and an empty list gives an empty string.
 */
fun joinPrefixedLines(prefix: String, lines: List<String>): String =
    lines.joinToString("\n") { prefixLine(prefix, it) }

/**
 * Both helpers make the modifier a drag source that carries one line, the prefix followed by the
 * id, with no preview card; a null id leaves the modifier unchanged.
 */
fun Modifier.albumDropTarget(albumId: String?): Modifier =
    withDragSource("nb.album:", albumId)

fun Modifier.trackDropTarget(trackId: String?): Modifier =
    withDragSource("nb.track:", trackId)

/**
 * Makes [modifier] a drag source of [id] (the ids of [ids] when more than one is dragged) as
 * lines of "[payloadKind]id", e.g. "nb.album:42", drawn as a card with [title], [subtitle] and
 * the cover at [artworkUrl].
 */
@Composable
fun rockboxDragSource(
    modifier: Modifier,
    payloadKind: String,
    id: String?,
    title: String,
    subtitle: String? = null,
    artworkUrl: String? = null,
    ids: List<String>? = null,
): Modifier {
    // Without an id there is nothing to drag, so the modifier is returned unchanged.
    if (id == null) return modifier
    // A list of one or zero entries falls back to the id, so multi-item payloads only apply
    // when more than one item is dragged.
    val items = if (ids != null && ids.size > 1) ids
                else listOf(id)
    // The card text is measured with this measurer and the cover is loaded at size 200 from the
    // artwork URL; drawSidebarItem draws a tinted placeholder when the bitmap is null.
    val measurer = rememberTextMeasurer()
    val colors = AppTheme.colors
    val bitmap = BitmapLoader.loadBitmap(artworkUrl, 200)
    // The decoration lambda is remembered on everything it draws, so a new bitmap, title or colour
    // set produces a new preview.
    val decorate = remember(measurer, title, subtitle, bitmap, colors) {
        { scope: DrawScope ->
            drawCard(measurer, title, subtitle, bitmap, colors, scope)
        }
    }
    // The transfer data is built when a drag starts, from the item list chosen above, so a
    // multi-item drag writes one line per id.
    val makeDragData = remember(payloadKind, id, items, title, subtitle, artworkUrl) {
        { offset: Offset ->
            createCardDragData(payloadKind, id, items, title, subtitle, artworkUrl, offset)
        }
    }
    return modifier.dragAndDropSource(decorate, makeDragData)
}

/**
 * Upper limit of the drag preview card's width, in dp.
 */
private const val CardW = 280f

// Drag preview card: artwork (or a tinted placeholder) on the left, title and optional subtitle beside it.
private fun DrawScope.drawSidebarItem(
    measurer: TextMeasurer,
    label: String,
    subtitle: String?,
    artBitmap: ImageBitmap?,
    bg: Color,
    border: Color,
    textColor: Color,
    subTextColor: Color,
    accent: Color,
) {
    val pad = 8.dp.toPx()
    val cell = 40.dp.toPx()
    val radius = 10.dp.toPx()
    val stroke = 1.dp.toPx()
    // The card height is fixed at two paddings plus the artwork cell, 56dp, which is 112px at
    // density 2.
    val h = pad * 2f + cell
    // The width follows the drawing area but never goes below the height or above 280dp: a 400dp
    // area gives a 280dp card and a 30dp area gives a 56dp card.
    val w = size.width.coerceAtLeast(h)
    val maxW = CardW.dp.toPx()
    val cardW = min(w, maxW)
    val corner = CornerRadius(radius, radius)
    drawRoundRect(bg, topLeft = Offset(0f, 0f), size = Size(cardW, h), cornerRadius = corner)
    // The border is stroked 1dp wide over the same rounded rectangle as the fill.
    drawRoundRect(border, topLeft = Offset(0f, 0f), size = Size(cardW, h), cornerRadius = corner, style = Stroke(width = stroke))

    val artX = pad
    val artY = pad
    // Without artwork, a quarter-alpha accent square with 6dp corners fills the cell.
    if (artBitmap != null) {
        drawImage(artBitmap, dstOffset = IntOffset(artX.toInt(), artY.toInt()), dstSize = IntSize(cell.toInt(), cell.toInt()))
    } else {
        drawRoundRect(accent.copy(alpha = 0.25f), topLeft = Offset(artX, artY), size = Size(cell, cell), cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()))
    }

    // Text starts after the cell, at 56dp, and may use the card width minus that and the right
    // padding, at least 1px; a 280dp card leaves 216dp.
    val textX = pad + cell + pad
    val textMaxW = (cardW - textX - pad).coerceAtLeast(1f)
    val namePrimary = AnnotatedString(label)
    val nameStyle = TextStyle(color = textColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    val nameLayout = measurer.measure(
        text = namePrimary,
        style = nameStyle,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        constraints = Constraints(maxWidth = textMaxW.toInt()),
    )
    // A blank or missing subtitle measures nothing, so the title alone is centred.
    val subLayout: TextLayoutResult? = subtitle?.takeIf { it.isNotBlank() }?.let { sub ->
        measurer.measure(
            text = AnnotatedString(sub),
            style = TextStyle(color = subTextColor, fontSize = 11.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            constraints = Constraints(maxWidth = textMaxW.toInt()),
        )
    }
    val totalTextH = nameLayout.size.height + (subLayout?.size?.height ?: 0)
    // The title and subtitle block is centred vertically in the card, with the subtitle directly
    // under the title.
    val textY = (h - totalTextH) / 2f
    drawText(nameLayout, topLeft = Offset(textX, textY))
    subLayout?.let { drawText(it, topLeft = Offset(textX, textY + nameLayout.size.height)) }
}

private fun Modifier.withDragSource(
    prefix: String,
    id: String?,
): Modifier {
    // Items without an id are not draggable.
    if (id == null) return this
    // The payload joins prefix and id, so nb.track: and 12 give nb.track:12, offered for copy
    // only.
    return this.dragAndDropSource { offset -> createPlainDragData(prefix, id, offset) }
}

/**
 * Builds the menu shared by headings (target null) and rows. Order: Hide plus a divider when the
 * row may be hidden, the Show in Sidebar submenu, Show All Items, a divider that is always added,
 * and Sidebar Settings. With every callback null the list is just that one divider, which callers
 * treat as having no menu.
 */
private fun sidebarContextMenuItems(
    onHide: ((SidebarItem) -> Unit)?,
    order: List<String>,
    hidden: List<String>,
    onShowAll: (() -> Unit)?,
    libraryDoctor: LibraryDoctorViewModel?,
    onOpenSettings: (() -> Unit)?,
    onShow: ((SidebarItem) -> Unit)?,
    libraryDoctorInSidebar: Boolean,
    target: SidebarItem?,
): List<MenuItem> = buildList {
    // NavItemResolver.canHide decides whether this row may leave the sidebar; a heading with a
    // null target never gets a Hide entry.
    if (target != null && onHide != null && NavItemResolver.canHide(target, order, hidden)) {
        add(MenuItem.ToggleItem("Hide ${target.label}") { onHide(target) })
        add(MenuItem.Divider)
    }
    if (onHide != null && onShowAll != null) {
        // The set gives quick lookups of hidden names for every submenu entry below.
        val hiddenNames = hidden.toSet()
        add(
            MenuItem.SubmenuItem(
                "Show in Sidebar",
                NavItemResolver.libraryItems(order).map { item ->
                    // Checked means visible; toggling shows a hidden item or hides a visible one if allowed.
                    MenuItem.ChoiceItem(item.label, !hiddenNames.contains(item.name)) {
                        if (hiddenNames.contains(item.name)) {
                            onShow?.invoke(item)
                        } else if (NavItemResolver.canHide(item, order, hidden)) {
                            onHide(item)
                        }
                    }
                } + listOfNotNull(
                    libraryDoctor?.let { doctor ->
                        MenuItem.ChoiceItem("Library Doctor", libraryDoctorInSidebar) {
                            // Flips the stored showInSidebar flag; turning it off also closes the
                            // doctor.
                            doctor.configStore.setBoolean("renlevo.libraryDoctor.showInSidebar", !libraryDoctorInSidebar)
                            if (libraryDoctorInSidebar) {
                                doctor.close()
                            }
                        }
                    }
                ),
            )
        )
    }
    if (onShowAll != null) {
        // The second argument is true only when at least one item is hidden.
        add(MenuItem.ToggleItem("Show All Items", hidden.isNotEmpty()) { onShowAll() })
    }
    add(MenuItem.Divider)
    if (onOpenSettings != null) {
        add(MenuItem.ToggleItem("Sidebar Settings...") { onOpenSettings() })
    }
}

/**
 * Section title with, when a filter callback exists, a MenuButton whose icon shows the current
 * filter.
 */
@Composable
private fun sectionHeader(
    title: String,
    colors: ThemeColors,
    onFilterSelected: ((FilterType) -> Unit)?,
    filterType: FilterType,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = colors.primaryText,
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = Dimens.innerPadding,
                    top = Dimens.innerPadding,
                    bottom = Dimens.bottomPadding,
                ),
            style = Typography.sectionTitle(),
        )
        // The item builder is remembered on the filter and the callback, so the menu's check
        // follows the current choice.
        onFilterSelected?.let { selection ->
            val items = remember(filterType, selection) {
                {
                    buildFilterItems(filterType, selection)
                }
            }
            MenuButton(items) {
                filterIcon(filterType, colors)
            }
        }
    }
}

/**
 * The icon and its description follow the filter, and any filter other than ALL is tinted with the
 * accent.
 */
@Composable
private fun filterIcon(
    filterType: FilterType,
    colors: ThemeColors,
) {
    Box(
        modifier = Modifier.padding(
            start = 0.dp,
            top = Dimens.innerPadding,
            end = Dimens.innerPadding,
            bottom = Dimens.bottomPadding,
        ).size(18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = when (filterType) {
                FilterType.ALL -> Icons.Outlined.OutlinedArrowCircleDown
                FilterType.FAVOURITES -> Icons.Filled.Star
                FilterType.DOWNLOADS -> Icons.Filled.ArrowCircleDown
            },
            contentDescription = when (filterType) {
                FilterType.DOWNLOADS -> "Showing downloaded only"
                FilterType.FAVOURITES -> "Showing favorites only"
                FilterType.ALL -> "Filter library"
            },
            modifier = Modifier.size(14.dp),
            tint = if (filterType != FilterType.ALL) colors.accent else colors.primaryText,
        )
    }
}

/**
 * Three choices, with a divider after All Music; the current filter's entry is the checked one,
 * and each entry calls the callback with its FilterType.
 */
private fun buildFilterItems(
    filterType: FilterType,
    onFilterSelected: (FilterType) -> Unit,
) = listOf(
    MenuItem.ChoiceItem(
        "All Music",
        filterType == FilterType.ALL,
        {
            onFilterSelected(FilterType.ALL)
        },
    ),
    MenuItem.Divider,
    MenuItem.ChoiceItem(
        "Favorites",
        filterType == FilterType.FAVOURITES,
        {
            onFilterSelected(FilterType.FAVOURITES)
        },
    ),
    MenuItem.ChoiceItem(
        "Downloads",
        filterType == FilterType.DOWNLOADS,
        {
            onFilterSelected(FilterType.DOWNLOADS)
        },
    ),
)

/**
 * A section heading with its filter menu, wrapped in the section's context menu (Show in Sidebar,
 * Show All Items, Sidebar Settings…).
 */
@Composable
private fun renderSectionItem(
    itemsProvider: (SidebarItem?) -> List<MenuItem>,
    colors: ThemeColors,
    title: String,
    onSelect: ((FilterType) -> Unit)?,
    filter: FilterType,
) {
    // Called with null, so a heading never offers a Hide entry.
    val itemResolved: List<MenuItem> = itemsProvider(null)

    // A section whose items are all dividers gets no context menu
    if (itemResolved.all { it is MenuItem.Divider }) {
        sectionHeader(title, colors, onSelect, filter)
    } else {
        // The provider is remembered on the item list, so the menu changes only when the items do.
        val contextMenuItems = remember(itemResolved) { { copyItems(itemResolved) } }
        contextMenuArea(contextMenuItems) {
            sectionHeader(title, colors, onSelect, filter)
        }
    }
}

/**
 * Rows are keyed by name, so a reordered row keeps its lazy-list identity and state.
 */
private fun itemNameAt(list: List<SidebarItem>, index: Int): Any {
    return list[index].name
}

private fun notifySelected(onSelect: (SidebarItem) -> Unit, it: SidebarItem) {
    onSelect(it)
}

/**
 * Only the dragged row is translated, by dragOffset pixels; every other row keeps its place in the
 * layout.
 */
private fun applyTransform(
    index: Int,
    selectedDragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    layerScope: GraphicsLayerScope,
) {
    if (selectedDragIndex.value == index) {
        layerScope.translationY = dragOffset.value
    }
}

private fun recordHeight(
    index: Int,
    itemHeights: MutableState<Int>,
    it: IntSize,
) {
    // Only the first row is measured; its height is used for all rows
    if (index == 0) {
        itemHeights.value = it.height
    }
}

/**
 * Attaches the reorder gesture, handing the shared drag state, the rows and onReorder to
 * ReorderDragHandler; the pointer input restarts when the index, the row count or the handler key
 * changes.
 */
private fun dragHandleModifier(
    index: Int,
    items: List<SidebarItem>,
    selectedDragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    onReorder: (Int, Int) -> Unit,
    itemHeights: MutableState<Int>,
    mod: Modifier,
): Modifier {
    return mod.pointerInput(index, items.size, ReorderDragHandler(index, selectedDragIndex, dragOffset, items, onReorder, itemHeights))
}

/** One navigation row: the selected pill, the lift while it is dragged and, for Library rows, the drag handle. */
@Composable
private fun renderSidebarItem(
    item: SidebarItem,
    selected: SidebarItem,
    selectedKey: Boolean,
    playlistExpanded: Boolean,
    applyReorderSemantics: Boolean,
    onSelect: (SidebarItem) -> Unit,
    index: Int,
    section: SidebarSection,
    onReorder: ((Int, Int) -> Unit)?,
    selectedDragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    itemHeights: MutableState<Int>,
    items: List<SidebarItem>,
) {
    // An open playlist view does not mark the playlists entry as selected
    val isSelected = item == selected && !selectedKey && (item != SidebarItem.PLAYLISTS || !playlistExpanded)

    // Keyed on the callback and the item, so a row keeps the same click lambda across
    // compositions.
    val onClick = remember(onSelect, item.ordinal) {
        {
            notifySelected(onSelect, item)
        }
    }
    // The layer block reads dragOffset while drawing, so a moving drag shifts the row without
    // rebuilding the list.
    val layerBlock = remember(index) {
        { layerScope: GraphicsLayerScope ->
            applyTransform(
                index,
                selectedDragIndex,
                dragOffset,
                layerScope,
            )
        }
    }
    // The drag state is shared by the sections, so only the section that can be dragged follows it.
    val layered = if (section == SidebarSection.LIBRARY) Modifier.graphicsLayer(layerBlock) else Modifier
    val onSize = remember(index) {
        { next: IntSize ->
            recordHeight(index, itemHeights, next)
        }
    }
    // Only Library rows report their size, because reordering only happens there.
    val sized = if (section == SidebarSection.LIBRARY) layered.onSizeChanged(onSize) else layered
    // Only library rows can be dragged to reorder; with no reorder callback the panel gets no drag
    // modifier at all.
    val panelModifier: ((Modifier) -> Modifier)? = if (section == SidebarSection.LIBRARY && onReorder != null) {
        remember(index, items, onReorder) {
            { mod: Modifier ->
                dragHandleModifier(
                    index,
                    items,
                    selectedDragIndex,
                    dragOffset,
                    onReorder,
                    itemHeights,
                    mod,
                )
            }
        }
    } else {
        null
    }
    // applyReorderSemantics is passed as emphasized, and addSidebarItems always passes false.
    SidebarRow(
        item,
        isSelected,
        applyReorderSemantics,
        onClick,
        sized,
        panelModifier,
    )
}

/**
 * Returns the menu list unchanged.
 */
private fun groupMenuItems(
    menuItems: List<MenuItem>,
): List<MenuItem> {
    return menuItems
}

/** The row at [index] of [items], wrapped in its context menu (Hide, Show in Sidebar, …). */
@Composable
private fun renderGroup(
    items: List<SidebarItem>,
    itemActions: (SidebarItem) -> List<MenuItem>,
    selected: SidebarItem,
    selectedKey: Boolean,
    playlistExpanded: Boolean,
    applyReorderSemantics: Boolean,
    onSelect: (SidebarItem) -> Unit,
    section: SidebarSection,
    onReorder: ((Int, Int) -> Unit)?,
    selectedDragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    itemHeights: MutableState<Int>,
    index: Int,
) {
    val item = items[index]
    val itemContent = @Composable {
        renderSidebarItem(
            item,
            selected,
            selectedKey,
            playlistExpanded,
            applyReorderSemantics,
            onSelect,
            index,
            section,
            onReorder,
            selectedDragIndex,
            dragOffset,
            itemHeights,
            items,
        )
    }
    // A row's own menu starts with Hide when canHide allows it.
    val itemMenuItems = itemActions(item)
    // The dragged row is drawn above its neighbours while it is translated over them; the z-order
    // is set on the list item itself, the level at which the rows are stacked.
    val lifted = section == SidebarSection.LIBRARY && selectedDragIndex.value == index
    Box(Modifier.zIndex(if (lifted) 1f else 0f)) {
        // A row whose items are all dividers gets no context menu
        if (itemMenuItems.all { it is MenuItem.Divider }) {
            itemContent()
        } else {
            val contextMenuItems = remember(itemMenuItems) { { groupMenuItems(itemMenuItems) } }
            contextMenuArea(contextMenuItems) {
                itemContent()
            }
        }
    }
}

/**
 * Returns the same list, not a copy.
 */
private fun copyItems(
    menuItems: List<MenuItem>,
): List<MenuItem> {
    return menuItems
}

/**
 * Runs the action when there is one; a null action does nothing.
 */
private fun invokeAction(
    onClick: (() -> Unit)?,
) {
    onClick?.invoke()
}

/**
 * Adds the library scope row, the Rockbox rows, the sectioned navigation
 * and the pinned playlists into a [LazyListScope].
 */
private fun addSidebarItems(
    libraryScope: LibraryState,
    onSelectLibraryFolder: ((String) -> Unit)?,
    onSelectAllLibraries: (() -> Unit)?,
    pinnedPlaylists: List<Playlist>,
    pinnedCollapsed: Boolean,
    onTogglePinnedCollapsed: (() -> Unit)?,
    isCollapsed: Boolean,
    rockboxPlayer: String?,
    onOpenRockboxPlayer: (() -> Unit)?,
    rockboxAvailable: Boolean,
    onConnectRockbox: (() -> Unit)?,
    navigationItems: List<SidebarItem>,
    libraryDoctorEnabled: Boolean,
    libraryDoctor: LibraryDoctorViewModel?,
    rockboxConnected: Boolean,
    rockboxStatus: String?,
    onEjectRockbox: (() -> Unit)?,
    onRockboxDrop: ((Target) -> Unit)?,
    itemMenu: (SidebarItem?) -> List<MenuItem>,
    colors: ThemeColors,
    onSetFilter: ((FilterType) -> Unit)?,
    filter: FilterType,
    selectedItem: SidebarItem,
    isScanning: Boolean,
    hasActivePlaylist: Boolean,
    onNavigate: (SidebarItem) -> Unit,
    onReorderNav: ((Int, Int) -> Unit)?,
    dragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    dragHeight: MutableState<Int>,
    onOpenSidebarSettings: (() -> Unit)?,
    libraryDoctorIssueCount: Int,
    onOpenLibraryDoctor: (() -> Unit)?,
    selectedPlaylistId: String?,
    playingPlaylistId: String?,
    onSelectPlaylist: ((Playlist) -> Unit)?,
    onDropOnPlaylist: ((Playlist, List<String>) -> Unit)?,
    scope: LazyListScope
) {
    // Library-scope picker, shown only when the scope offers a choice
    // and both selection callbacks are wired.
    if (libraryScope.folders.size > 1 && onSelectLibraryFolder != null && onSelectAllLibraries != null) {
        // Fixed keys keep these single rows stable, and each of these keys is added at most once.
        scope.item(key = "library-scope") {
            LibraryScopePickerRow(libraryScope, isCollapsed, onSelectLibraryFolder, onSelectAllLibraries)
        }
    }
    // Navigation rows, grouped by section.
    SidebarSection.entries.forEach { section ->
        // Rockbox rows render above the LIBRARY section: the player when
        // one is attached, otherwise a connect row.
        if (section == SidebarSection.LIBRARY) {
            // A named player with an open callback takes precedence over the connect row; if
            // neither condition holds, no Rockbox row appears.
            if (rockboxPlayer != null && onOpenRockboxPlayer != null) {
                scope.item(key = "rockbox-player") {
                    RockboxPlayerRow(
                        rockboxPlayer,
                        selectedItem == SidebarItem.ROCKBOX,
                        rockboxStatus.takeUnless { isCollapsed },
                        rockboxConnected,
                        onOpenRockboxPlayer,
                        onEjectRockbox,
                        onRockboxDrop,
                    )
                }
            } else if (rockboxAvailable && onConnectRockbox != null) {
                scope.item(key = "rockbox-connect") { RockboxConnectRow(onConnectRockbox) }
            }
        }

        // Sections are visited in the declaration order of SidebarSection, which decides the
        // order on screen.
        val rows = navigationItems.filter { it.section == section }
        if (rows.isNotEmpty()) {
            if (section == SidebarSection.BOTTOM) {
                // A spacer separates the BOTTOM section from the sections above it, and it is
                // added only when that section has rows.
                scope.item(key = "settings-break", content = SidebarDividers.sidebarSpacerLambda)
            }
            val heading = section.heading
            if (heading != null) {
                // The heading key includes the heading text, so headings of different sections do
                // not collide.
                scope.item(key = "heading-$heading") {
                    renderSectionItem(itemMenu, colors, heading, onSetFilter, filter)
                }
            }
            // For each row, hasActivePlaylist clears every selection while a pinned playlist is
            // open, a non-null selectedPlaylistId keeps the Playlists row from showing as
            // selected, and false leaves every row unemphasized.
            scope.items(rows.size, key = { index -> itemNameAt(rows, index) }) { index ->
                renderGroup(
                    rows,
                    itemMenu,
                    selectedItem,
                    hasActivePlaylist,
                    selectedPlaylistId != null,
                    false,
                    onNavigate,
                    section,
                    onReorderNav,
                    dragIndex,
                    dragOffset,
                    dragHeight,
                    index,
                )
            }
            // Library Doctor row sits at the bottom of the LIBRARY
            // section, just under the nav items above.
            if (section == SidebarSection.LIBRARY && libraryDoctorEnabled && libraryDoctor != null) {
                // isScanning emphasizes the row, and the click goes through invokeAction, so a
                // missing callback does nothing.
                scope.item(key = "library-doctor") {
                    libraryDoctorItem(
                        libraryDoctor,
                        onOpenSidebarSettings,
                        isScanning,
                        selectedItem == SidebarItem.LIBRARY_DOCTOR,
                        libraryDoctorIssueCount,
                        { invokeAction(onOpenLibraryDoctor) },
                    )
                }
            }
        }
    }

    // PINNED section; its rows are hidden while the section is collapsed,
    // unless there is no toggle to expand it again.
    if (pinnedPlaylists.isNotEmpty()) {
        // The heading shows whenever there are pinned playlists, whether collapsed or not.
        scope.item(key = "pinned-heading") { playlistsHeader(pinnedCollapsed, onTogglePinnedCollapsed, colors) }
        if (!pinnedCollapsed || onTogglePinnedCollapsed == null) {
            // Example keys are pinned-0-a and pinned-1-b; the index in the key keeps two entries
            // with the same id apart.
            scope.items(pinnedPlaylists.size, key = { index -> pinnedPlaylistKey(pinnedPlaylists, index) }) { index ->
                pinnedPlaylistItem(pinnedPlaylists, selectedPlaylistId, playingPlaylistId, onSelectPlaylist, onDropOnPlaylist, index)
            }
        }
    }
}

/**
 * Dropdown content of [LibraryScopePickerRow]: an "All Libraries" entry that
 * also closes the menu, a divider, then one entry per music folder.
 */
@Composable
private fun ColumnScope.LibraryScopeMenuItems(
    libraryScope: LibraryState,
    onSelectAll: () -> Unit,
    colors: ThemeColors,
    menuExpanded: MutableState<Boolean>,
    onSelectFolder: (String) -> Unit,
) {
    // Ticked when the scope covers all libraries; choosing it closes the menu before calling
    // onSelectAll.
    LibraryMenuRow(
        "All Libraries",
        libraryScope.isAll,
        remember(onSelectAll) {
            {
                menuExpanded.value = false
                onSelectAll()
            }
        },
    )
    // A 1dp divider line between All Libraries and the folders.
    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
    // Each folder entry is ticked by scope.isSelected and reports its id to the callback.
    libraryScope.folders.forEach { folder ->
        LibraryMenuRow(
            folder.name,
            libraryScope.isSelected(folder.id),
            remember(onSelectFolder, folder) { { onSelectFolder(folder.id) } },
        )
    }
}

/**
 * Spoken text for the badge: a count of 3 becomes "3 albums need attention".
 */
private fun setAlbumsAttentionDescription(count: Int, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "$count albums need attention"
}
private fun setFlagUnit(state: MutableState<Boolean>, z: Boolean) { state.value = z }
/**
 * These four wrap the parsed id, or ids, of a Rockbox drop in the matching Target before calling
 * onTarget.
 */
private fun emitTextEvent(onTarget: (Target) -> Unit, text: String) { onTarget(Target.Album(text)) }
private fun emitNameEvent(onTarget: (Target) -> Unit, name: String) { onTarget(Target.Artist(name)) }
private fun emitCodeEvent(onTarget: (Target) -> Unit, code: String) { onTarget(Target.Playlist(code)) }
private fun emitListEvent(onTarget: (Target) -> Unit, list: List<String>) { onTarget(Target.Tracks(list)) }
/**
 * Accepts every drag session after logging it; the prefix check happens only once text is dropped.
 */
private fun acceptPrefixDrop(s: String, event: DragAndDropEvent): Boolean {
    AppLog.log("accept prefix=$s -> true")
    return true
}
private fun trimLine(s: String): String { return s.trim() }
private fun startsWithPrefix(s: String, s1: String): Boolean { return s1.startsWith(s) }
private fun removePrefixText(s: String, s1: String): String { return s1.removePrefix(s) }
private fun isNotEmpty(s: String): Boolean { return s.isNotEmpty() }
/**
 * Accepts every session as well; parseDropPayload decides at drop time.
 */
private fun acceptRockboxDrop(event: DragAndDropEvent): Boolean { AppLog.log("accept rockbox -> true"); return true }
private fun trimRockboxLine(s: String): String { return s.trim() }
private fun isRockboxLineNotEmpty(s: String): Boolean { return s.isNotEmpty() }
/**
 * For example, prefix nb.album: on nb.album:5, nb.track:2 and nb.album: gives [5].
 */
private fun stripPrefixEntries(list: List<String>, s: String): List<String> {
    return list.filter { it.startsWith(s) }.map { it.removePrefix(s) }.filter { it.isNotEmpty() }
}
private fun prefixLine(s: String, s1: String): CharSequence { return s + s1 }
/**
 * Maps theme roles onto the card: surface for the fill, surfaceVariant for the border, onSurface
 * for the title, onSurfaceVariant for the subtitle and outline for the placeholder.
 */
private fun drawCard(measurer: TextMeasurer, title: String, subtitle: String?, bitmap: ImageBitmap?, colors: ThemeColors, scope: DrawScope) {
    scope.drawSidebarItem(measurer, title, subtitle, bitmap, colors.surface, colors.surfaceVariant, colors.onSurface, colors.onSurfaceVariant, colors.outline)
}
/**
 * Builds the card payload: each item becomes a prefixed line in one StringSelection, Copy is the
 * only action, and the drag start is recorded through TransferLog.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun createCardDragData(payloadKind: String, id: String, items: List<String>, title: String, subtitle: String?, artworkUrl: String?, offset: Offset): DragAndDropTransferData {
    AppLog.log("source card $payloadKind$id (${items.size})")
    TransferLog.dragStart(title, subtitle, artworkUrl)
    return DragAndDropTransferData(transferable = DragAndDropTransferable(StringSelection(joinPrefixedLines(payloadKind, items))), supportedActions = listOf(DragAndDropTransferAction.Copy))
}
@OptIn(ExperimentalComposeUiApi::class)
private fun createPlainDragData(prefix: String, id: String, offset: Offset): DragAndDropTransferData {
    // Single-line payload for the plain drag sources, Copy only.
    AppLog.log("source plain $prefix$id")
    return DragAndDropTransferData(transferable = DragAndDropTransferable(StringSelection(prefix + id)), supportedActions = listOf(DragAndDropTransferAction.Copy))
}
