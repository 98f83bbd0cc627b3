package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Below this content width the window is compact: a side panel floats instead of docking. */
private val CompactWidth = 900.dp

private val SidePanelWidth = 340.dp

/**
 * The window's content: the sidebar area, the screen host showing the current destination, and
 * the side panel when it is open. Back (the mouse button, Alt+Left) steps back through the
 * destinations visited.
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
    DisposableEffect(model) {
        BackNavigation.onBack = { model.back() }
        onDispose { BackNavigation.onBack = null }
    }
    // Signed out: the sign-in screen stands instead of the shell; signing in opens Home.
    val server by model.serverConfig.collectAsState()
    if (server == null) {
        LaunchedEffect(Unit) { model.navigate(SidebarItem.HOME, addToBackStack = false) }
        PairingScene(model)
        return
    }
    val destination by model.destination.collectAsState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val compact = maxWidth < CompactWidth
        LaunchedEffect(compact) { onCompactWidthChange(compact) }
        Row(Modifier.fillMaxSize()) {
            SidebarArea(model, destination)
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
        ConnectionOverlays(model)
        app.renlevo.desktop.scenes.CastErrorPrompt(model)
    }
}

/** The sidebar: the destinations by section. */
@Composable
private fun SidebarArea(model: AppState, selected: SidebarItem) {
    val colors = AppTheme.colors
    val width by model.settingsStore.settings.collectAsState()
    Column(
        Modifier.width(width.sidebarWidth.dp).fillMaxHeight().background(colors.surface)
            .verticalScroll(rememberScrollState()).padding(vertical = Spacing.small),
    ) {
        SidebarSection.entries.forEach { section ->
            section.heading?.let {
                Text(it, style = Typography.caption, color = colors.textTertiary, modifier = Modifier.padding(Spacing.medium))
            }
            SidebarItem.entries.filter { it.section == section }.forEach { item ->
                Text(
                    item.label,
                    style = Typography.body,
                    color = if (item == selected) colors.highlight else colors.textPrimary,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (item == selected) colors.selection else colors.surface)
                        .clickable { model.navigate(item) }
                        .padding(horizontal = Spacing.medium, vertical = 6.dp),
                )
            }
        }
    }
}

/** Shows the screen of [destination]. */
@Composable
private fun ScreenHost(model: AppState, destination: SidebarItem, onOpenMiniPlayer: () -> Unit = {}) {
    when (destination) {
        // ==== screens joined by their issues: one branch each, under the marker ====

        // ---- issue 5: connecting ----

        // ---- issue 6: sidebar ----

        // ---- issue 8: library screens (Home, albums, artists, songs) ----

        // ---- issue 8: library screens (genres, folders) ----

        // ---- issue 8: library screens (favorites, search, playlists) ----

        // ---- issue 9: Now Playing, radio ----
        SidebarItem.NOW_PLAYING -> app.renlevo.desktop.scenes.NowPlayingPage(model, onOpenMiniPlayer)
        SidebarItem.RADIOS -> app.renlevo.desktop.scenes.RadioStationsPage(model)

        // ---- issue 11: settings ----

        // ---- issue 12: downloads ----

        // ---- issue 13: listening stats ----

        // ---- issue 14: Rockbox ----

        // ---- issue 15: Library Doctor ----

        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(destination.label, style = Typography.title, color = AppTheme.colors.textSecondary)
        }
    }
}
