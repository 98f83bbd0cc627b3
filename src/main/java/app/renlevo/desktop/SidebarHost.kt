package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.android.model.TextSizeScale
import app.renlevo.android.model.Track
import app.renlevo.android.model.settings.SettingCategory
import app.renlevo.desktop.scenes.CommandItem
import app.renlevo.desktop.scenes.CommandPalette
import app.renlevo.desktop.scenes.CommandValue
import app.renlevo.desktop.scenes.DuplicateAddPrompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Songs dropped on a playlist that holds some of them already, waiting for the user's answer. */
typealias PendingPlaylistAdd = Triple<Playlist, List<Track>, PlaylistSplitter.SplitResult>

/** How much one zoom step changes the text size, in percent. */
private const val ZoomStep = 10

/**
 * The window's [Sidebar] over the hub: the settings it reads and writes (order, hidden rows, width,
 * pinned playlists), the library scope and filter, the Library Doctor, and the playlist drops,
 * whose duplicate question goes to [pendingAdd].
 */
@Composable
internal fun AppSidebar(model: AppState, destination: SidebarItem, pendingAdd: MutableState<PendingPlaylistAdd?>) {
    val settings by model.settingsStore.settings.collectAsState()
    val libraryScope by model.libraryState.collectAsState()
    val filter by model.libraryFilter.collectAsState()
    val playlists by model.serverSession.playlists.collectAsState()
    val detail by model.detail.collectAsState()
    val config by model.serverConfig.collectAsState()
    val servers by model.savedServers.collectAsState()
    val switching by model.connecting.collectAsState()
    val switchError by model.switchError.collectAsState()
    val rockboxDevice by model.rockbox.device.collectAsState()
    val rockboxMounts by model.rockbox.mounts.collectAsState()
    val rockboxSend by model.rockboxSink.status().collectAsState()
    val showComposers = settings.composersAvailable != false
    // A destination hidden from the sidebar (or back from one) gives way to the first Library row shown.
    LaunchedEffect(destination, settings.sidebarOrder, settings.hiddenDestinations, showComposers) {
        val resolved = NavItemResolver.resolveOrderedView(destination, settings.sidebarOrder, settings.hiddenDestinations, true, showComposers)
        if (resolved != destination) model.navigate(resolved, addToBackStack = false)
    }
    fun launch(action: suspend (CoroutineScope) -> Unit) {
        model.scope.launch { action(this) }
    }
    Sidebar(
        selectedItem = destination,
        onSelect = { item -> goTo(model, item) },
        width = settings.sidebarWidth.dp,
        onWidthChange = { launch(SetPaneWidthAction(model, it)) },
        sidebarOrder = settings.sidebarOrder,
        hiddenItems = settings.hiddenDestinations,
        showComposers = showComposers,
        onHideItem = { launch(AddDestinationAction(model, it)) },
        onShowItem = { launch(RemoveDestinationAction(model, it)) },
        onShowAllItems = { launch(ClearDestinationsAction(model)) },
        onOpenSidebarSettings = { model.openSettings(SettingCategory.SIDEBAR) },
        onReorder = { from, to -> launch(SetRangeAction(model, from, to)) },
        pinnedPlaylists = settings.pinnedPlaylistIds.mapNotNull { id -> playlists.firstOrNull { it.id == id } },
        activePlaylistId = (detail as? LibraryDetail.Playlist)?.id,
        onOpenPlaylist = { model.openDetail(LibraryDetail.Playlist(it.id)) },
        onDropOnPlaylist = { playlist, ids -> launch(PlaylistLoadTask2(model, playlist, ids, pendingAdd)) },
        pinnedCollapsed = settings.pinnedPlaylistsCollapsed,
        onTogglePinnedCollapsed = { model.settingsStore.update { it.copy(pinnedPlaylistsCollapsed = !it.pinnedPlaylistsCollapsed) } },
        libraryFilter = filter,
        onSetFilter = { model.libraryFilter.value = it },
        activeConfig = config,
        servers = servers,
        onServerSelect = SwitchServerReference(model),
        isSwitching = switching,
        switchError = switchError,
        onDismissSwitchError = model::clearSwitchError,
        onSaveServer = SaveCurrentServerReference(model),
        onManageServers = { model.connectionDialog.value = ConnectionDialog.MANAGE_SERVERS },
        scope = libraryScope,
        onScopeChange = ToggleLibraryReference(model),
        onSelectAllLibraries = SelectAllLibrariesReference(model),
        onOpenDoctor = { goTo(model, SidebarItem.LIBRARY_DOCTOR) },
        doctor = model.libraryDoctor,
        rockboxDeviceName = rockboxDevice?.name,
        // A mounted volume that is not the player yet can be chosen on the Rockbox page.
        rockboxAvailable = rockboxMounts.isNotEmpty(),
        onOpenRockbox = { goTo(model, SidebarItem.ROCKBOX) },
        onConnectRockbox = { goTo(model, SidebarItem.ROCKBOX) },
        rockboxConnected = rockboxDevice != null,
        rockboxStatus = rockboxSend?.describe() ?: "Connected",
        onEjectRockbox = model::ejectRockbox,
        onRockboxDrop = { target -> model.scope.launch { sendToRockbox(model, target) } },
    )
}

/**
 * Copies what was dropped on the Rockbox row to the player, as a playlist named after it: an
 * album, an artist's albums, a playlist, or songs. Nothing happens without a player or a server.
 */
internal suspend fun sendToRockbox(model: AppState, target: Target) {
    val library = model.rockbox.device.value ?: return
    val api = model.client ?: return
    val (name, tracks) = try {
        when (target) {
            is Target.Album -> api.loadAlbumWithTracks(target.id).let { (album, tracks) -> album.name to tracks }
            is Target.Artist -> api.getArtistDetail(target.id, model.musicFolderIds()).let { (artist, albums) ->
                artist.name to albums.flatMap { api.loadAlbumWithTracks(it.id).second }
            }
            is Target.Playlist -> api.getPlaylistWithTracks(target.id).let { (playlist, tracks) -> playlist.name to tracks }
            is Target.Tracks -> "RenleVo" to target.ids.map { api.fetchSong(it) }
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        model.error.value = e.message ?: "Could not read what was dropped on the player."
        return
    }
    if (tracks.isEmpty()) return
    model.rockboxSink.sendPlaylist(
        app.renlevo.desktop.rockbox.RockboxPlaylistRequest(tracks = tracks, name = name),
        client = api,
        library = library,
        mapping = app.renlevo.desktop.scenes.RockboxMapper.fromSettings(model.settingsStore.current),
    )
}

/** Opens [item] from the sidebar, a shortcut or the command palette. */
internal fun goTo(model: AppState, item: SidebarItem) {
    if (item == SidebarItem.LIBRARY_DOCTOR) model.libraryDoctor.openWorkspace()
    // The row of the destination shown leaves the pages opened over it.
    if (item == model.destination.value) while (model.closeDetail()) Unit
    model.navigate(item)
}

/**
 * What the sidebar and the shortcuts put over the window: the question about songs already in a
 * playlist they were dropped on, and the command palette while [paletteOpen].
 */
@Composable
internal fun SidebarOverlays(
    model: AppState,
    pendingAdd: MutableState<PendingPlaylistAdd?>,
    shortcuts: ShortcutCallbacks,
    paletteOpen: Boolean,
    onClosePalette: () -> Unit,
) {
    pendingAdd.value?.let { pending ->
        DuplicateAddPrompt(
            pending.first.name,
            pending.third,
            onAddOnlyNew = {
                answerPendingAdd(model, pending, onlyNew = true)
                pendingAdd.value = null
            },
            onAddAll = {
                answerPendingAdd(model, pending, onlyNew = false)
                pendingAdd.value = null
            },
            onDismiss = { pendingAdd.value = null },
        )
    }
    if (paletteOpen) {
        val settings by model.settingsStore.settings.collectAsState()
        // Every navigation row shown in the sidebar, and the Library Doctor, whose row shows only
        // with findings.
        val places = NavItemResolver.resolveVisibleItems(settings.sidebarOrder, settings.hiddenDestinations, true, settings.composersAvailable != false)
            .filter { it.section != null } + SidebarItem.LIBRARY_DOCTOR
        CommandPalette(paletteCommands(shortcuts, places), { runCommand(model, it) }, onClosePalette)
    }
}

/** Adds the pending songs: only the new ones, or all of them again. */
internal fun answerPendingAdd(model: AppState, pending: PendingPlaylistAdd, onlyNew: Boolean) {
    val (playlist, _, split) = pending
    model.scope.launch { model.addTracksToPlaylist(playlist.id, if (onlyNew) split.fresh else split.requested) }
}

/**
 * What the keyboard shortcuts do in the main window: playback on the player, navigation on the
 * hub, text size on the text size setting, and the window's own actions.
 */
internal fun appShortcuts(
    model: AppState,
    onToggleFullscreen: () -> Unit,
    onOpenMiniPlayer: () -> Unit,
    onCloseWindow: () -> Unit,
    onQuit: () -> Unit,
    onOpenPalette: () -> Unit,
): ShortcutCallbacks = ShortcutCallbacks(
    onPlayPause = { model.playback.togglePlay() },
    onNext = { model.playback.next() },
    onPrevious = { model.playback.rewindOrStepBack() },
    onToggleShuffle = { model.playback.toggleShuffle() },
    onCycleRepeat = { model.playback.cycleRepeat() },
    onNavigate = { goTo(model, it) },
    onToggleFullscreen = onToggleFullscreen,
    onNavigateBack = { model.back() },
    onRate = { stars -> model.playback.playbackState.value.track?.let { model.libraryActions.rate(listOf(it.id), stars) } },
    onCtrlR = model::refreshLibrary,
    onCtrlShiftM = onOpenMiniPlayer,
    onCtrlShiftA = { model.toggleAutoMix() },
    onCtrlL = { model.playback.playbackState.value.track?.let { model.loveTrack(it) } },
    onZoomIn = { zoomText(model, ZoomStep) },
    onZoomOut = { zoomText(model, -ZoomStep) },
    onZoomReset = { model.settingsStore.update { it.copy(textSizePercent = 100) } },
    onCtrlPeriod = { model.playback.stopFromControls() },
    onCtrlK = onOpenPalette,
    onCloseWindow = onCloseWindow,
    onQuit = onQuit,
)

private fun zoomText(model: AppState, step: Int) {
    model.settingsStore.update { it.copy(textSizePercent = TextSizeScale.from(it.textSizePercent + step)) }
}

/**
 * The command palette's rows: a "Go" row per place in [destinations], then a row per action
 * [callbacks] can do, each with the chord of the same shortcut.
 */
internal fun paletteCommands(callbacks: ShortcutCallbacks, destinations: List<SidebarItem>): List<CommandItem> {
    val go = destinations.map { item ->
        CommandItem(item.label, CommandValue.Go(item), KeyboardShortcuts.chordForLabel(item.label))
    }
    val actions = listOf(
        "Play or pause" to callbacks.onPlayPause,
        "Next track" to callbacks.onNext,
        "Previous track" to callbacks.onPrevious,
        "Stop" to callbacks.onCtrlPeriod,
        "Toggle shuffle" to callbacks.onToggleShuffle,
        "Cycle repeat" to callbacks.onCycleRepeat,
        "Toggle AutoMix" to callbacks.onCtrlShiftA,
        "Love the playing track" to callbacks.onCtrlL,
        "Back" to callbacks.onNavigateBack,
        "Refresh" to callbacks.onCtrlR,
        "Bigger Text" to callbacks.onZoomIn,
        "Smaller Text" to callbacks.onZoomOut,
        "Actual Size" to callbacks.onZoomReset,
        "Mini player" to callbacks.onCtrlShiftM,
        "Full screen" to callbacks.onToggleFullscreen,
        "Close window" to callbacks.onCloseWindow,
        "Quit" to callbacks.onQuit,
    ).mapNotNull { (label, action) ->
        action?.let { CommandItem(label, CommandValue.Run(it), KeyboardShortcuts.chordForLabel(label)) }
    }
    // A row per rating, 1 to 5 stars, and one that removes it.
    val ratings = callbacks.onRate?.let { rate ->
        (1..5).map { CommandItem("Rate the playing track $it ${if (it == 1) "star" else "stars"}", CommandValue.Run { rate(it) }, "Ctrl+Alt+$it") } +
            CommandItem("Remove the rating", CommandValue.Run { rate(0) }, KeyboardShortcuts.chordForLabel("Remove the rating"))
    }.orEmpty()
    return go + actions + ratings
}

/** Carries out the palette row chosen. */
internal fun runCommand(model: AppState, value: CommandValue) {
    when (value) {
        is CommandValue.Go -> goTo(model, value.destination)
        is CommandValue.Run -> value.action()
    }
}
