package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import app.renlevo.android.model.AlbumSort
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.scenes.AlbumDetailScreen
import app.renlevo.desktop.scenes.AlbumsScreen
import app.renlevo.desktop.scenes.LibraryOverlays
import app.renlevo.desktop.scenes.FavoritesScene
import app.renlevo.desktop.scenes.LicenceHost
import app.renlevo.desktop.scenes.licenceWallStands
import app.renlevo.desktop.scenes.PlaylistDetailScene
import app.renlevo.desktop.scenes.PlaylistsScene
import app.renlevo.desktop.scenes.SearchScene
import app.renlevo.desktop.scenes.RecordLabelAlbumsScreen
import app.renlevo.desktop.scenes.SongsScreen

/** Below this content width the window is compact: a side panel floats instead of docking. */
private val CompactWidth = 900.dp

private val SidePanelWidth = 340.dp

/**
 * The window's content: the sidebar, the screen host showing the current destination, and
 * the side panel when it is open. Back (the mouse button, Alt+Left) steps back through the
 * destinations visited; the keyboard shortcuts act while the window has focus.
 */
@Composable
fun DesktopApp(
    model: AppState,
    onExit: () -> Unit,
    onHide: () -> Unit,
    onOpenMiniPlayer: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onImmersiveChange: (Boolean) -> Unit,
    onRestoreLater: () -> Unit,
    panelExpanded: Boolean,
    panelFloating: Boolean,
    onCompactWidthChange: (Boolean) -> Unit,
    onWidenBy: (Dp) -> Dp,
) {
    val colors = AppTheme.colors
    // The licence wall stands in place of the whole window, the sign-in screen included: nothing
    // behind it takes a click, and no shortcut acts.
    val licence by model.licence.collectAsState()
    if (licenceWallStands(licence)) return LicenceHost(model, onExit)
    DisposableEffect(model) {
        BackNavigation.onBack = { model.closeDetail() || model.back() }
        onDispose { BackNavigation.onBack = null }
    }
    // Signed out: the sign-in screen stands instead of the shell; signing in opens Home.
    val server by model.serverConfig.collectAsState()
    if (server == null) {
        LaunchedEffect(Unit) { model.navigate(SidebarItem.HOME, addToBackStack = false) }
        Box(Modifier.fillMaxSize()) {
            PairingScene(model)
            // Settings' sheets and the trial reminder show over the sign-in screen as well.
            app.renlevo.desktop.scenes.SettingsOverlays(model, onExit)
        }
        return
    }
    val destination by model.destination.collectAsState()
    // Full screen on Now Playing is immersive: no title bar, only the music.
    var fullScreen by remember { mutableStateOf(false) }
    val toggleFullscreen = {
        fullScreen = !fullScreen
        onToggleFullscreen()
    }
    val immersive = fullScreen && destination == SidebarItem.NOW_PLAYING
    LaunchedEffect(immersive) { onImmersiveChange(immersive) }
    // A docked side panel widens a floating window by its width, and gives it back when it closes.
    val docked = panelExpanded && !panelFloating
    var widenedBy by remember { mutableStateOf(0.dp) }
    LaunchedEffect(docked) {
        if (docked) widenedBy = onWidenBy(SidePanelWidth)
        else if (widenedBy > 0.dp) widenedBy -= onWidenBy(-widenedBy).let { -it }
    }
    // The sidebar, the shortcuts and the command palette.
    val pendingAdd = remember { mutableStateOf<PendingPlaylistAdd?>(null) }
    var paletteOpen by remember { mutableStateOf(false) }
    val shortcuts = appShortcuts(model, toggleFullscreen, onOpenMiniPlayer, onHide, onExit) { paletteOpen = true }
    val currentShortcuts by rememberUpdatedState(shortcuts)
    DisposableEffect(model) {
        KeyHandlers.keyEventHandler = { handleKeyEvent(it, currentShortcuts) }
        ClearCallbacksEffect()
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val compact = maxWidth < CompactWidth
        LaunchedEffect(compact) { onCompactWidthChange(compact) }
        Row(Modifier.fillMaxSize()) {
            AppSidebar(model, destination, pendingAdd)
            Box(Modifier.weight(1f).fillMaxHeight().background(colors.background)) {
                ScreenHost(model, destination, onOpenMiniPlayer)
            }
            if (panelExpanded && !panelFloating) {
                Box(Modifier.width(SidePanelWidth).fillMaxHeight().background(colors.surface)) {
                    app.renlevo.desktop.scenes.SidePanelContent(model)
                }
            }
        }
        if (panelExpanded && panelFloating) {
            Box(
                Modifier.align(Alignment.CenterEnd).width(SidePanelWidth).fillMaxHeight()
                    .padding(Spacing.small).background(colors.surfaceElevated),
            ) {
                app.renlevo.desktop.scenes.SidePanelContent(model)
            }
        }
        SidebarOverlays(model, pendingAdd, shortcuts, paletteOpen) { paletteOpen = false }
        ConnectionOverlays(model)
        app.renlevo.desktop.scenes.CastErrorPrompt(model)
        // The library's prompts (Get Info, Add to Playlist), over the whole window.
        LibraryOverlays(model)
        // What a download request couldn't do.
        app.renlevo.desktop.scenes.DownloadOverlays(model)
        // Settings' sheets, the setup wizard and the trial reminder, over everything.
        app.renlevo.desktop.scenes.SettingsOverlays(model, onExit)
    }
}

/** Shows the screen of [destination]. */
@Composable
private fun ScreenHost(model: AppState, destination: SidebarItem, onOpenMiniPlayer: () -> Unit = {}) {
    // Library detail pages, shown over the destination they were opened from.
    val detail by model.detail.collectAsState()
    when (val page = detail) {
        is LibraryDetail.Album -> return AlbumDetailScreen(model, page.id)
        is LibraryDetail.RecordLabel -> return RecordLabelAlbumsScreen(model, page.name)
        is LibraryDetail.Playlist -> return PlaylistDetailScene(model, page.id) { model.closeDetail() }
        is LibraryDetail.Artist -> return ArtistDetailScreen(model, page.id)
        is LibraryDetail.Genre -> return GenreDetailScreen(model, page.name)
        else -> {}
    }
    // Home from the downloads while offline or browsing downloads only.
    val browsing by model.settingsStore.settings.collectAsState()
    if (destination == SidebarItem.HOME && (browsing.offlineOnly || browsing.playback.downloadedOnlyBrowsing || model.client == null)) {
        return app.renlevo.desktop.scenes.OfflineHomePage(model)
    }
    when (destination) {
        // Library screens: Home, albums, artists, songs.
        SidebarItem.ALBUMS -> AlbumsScreen(model)
        // Recently Added and Recently Played are the album grid in the order SortMapping gives them.
        SidebarItem.RECENTLY_ADDED, SidebarItem.RECENTLY_PLAYED -> {
            LaunchedEffect(destination) { model.albumsLibrary.setSort(AlbumSort.entries.first { it.category == SortMapping.toSortOrder(destination) }) }
            AlbumsScreen(model)
        }
        SidebarItem.SONGS -> SongsScreen(model)
        SidebarItem.HOME -> HomeScreen(model)
        SidebarItem.ARTISTS -> ArtistsScreen(model, composers = false)
        SidebarItem.COMPOSERS -> ArtistsScreen(model, composers = true)
        SidebarItem.RECENTLY_RELEASED -> RecentlyReleasedScreen(model)

        // Library screens: genres, folders.
        SidebarItem.GENRES -> GenresScreen(model)
        SidebarItem.FOLDERS -> FoldersScreen(model)

        // Library screens: favorites, search, playlists.
        SidebarItem.FAVORITES -> FavoritesScene(model)
        SidebarItem.SEARCH -> SearchScene(model)
        SidebarItem.PLAYLISTS -> PlaylistsScene(model) { model.openDetail(LibraryDetail.Playlist(it.id)) }

        SidebarItem.NOW_PLAYING -> app.renlevo.desktop.scenes.NowPlayingPage(model, onOpenMiniPlayer)
        SidebarItem.RADIOS -> app.renlevo.desktop.scenes.RadioStationsPage(model)

        SidebarItem.SETTINGS -> app.renlevo.desktop.scenes.SettingsScene(model)

        SidebarItem.DOWNLOADS -> app.renlevo.desktop.scenes.DownloadsPage(model)

        SidebarItem.LISTENING_STATS -> app.renlevo.desktop.scenes.ListeningStatsPage(model)

        SidebarItem.ROCKBOX -> Box(Modifier.fillMaxSize()) {
            app.renlevo.desktop.scenes.RockboxPlayerPage(model)
            // The first time the page opens, the support note shows over it until "Connect my player".
            if (!browsing.rockboxDonationShown) {
                app.renlevo.desktop.scenes.RockboxDonationPrompt({ app.renlevo.desktop.system.Browser.open(it) }) {
                    model.settingsStore.update { it.copy(rockboxDonationShown = true) }
                }
            }
        }

        SidebarItem.LIBRARY_DOCTOR -> app.renlevo.desktop.scenes.LibraryDoctorScene(model)

        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(destination.label, style = Typography.title, color = AppTheme.colors.textSecondary)
        }
    }
}
