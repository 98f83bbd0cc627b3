/*
 * Draws what connecting puts over the window's content. A full-size box holds the offline strip
 * (only while the settings say offline only) and the notices, and one dialog chosen by
 * `model.connectionDialog` is drawn after it. The dialogs move between one another by writing that
 * state, and closing any of them writes null.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.scenes.LibrariesDialog
import app.renlevo.desktop.scenes.ManageServersDialog
import app.renlevo.desktop.scenes.NoticeHost

/** The dialogs of signing in and music folders, drawn over the window. */
enum class ConnectionDialog {
    MANAGE_SERVERS,
    ADD_SERVER,
    LIBRARIES,
}

/**
 * What connecting draws over the window's content: the offline strip while offline mode is on,
 * the short notices, and the dialog open in [AppState.connectionDialog].
 */
@Composable
fun ConnectionOverlays(model: AppState) {
    val settings by model.settingsStore.settings.collectAsState()
    val dialog by model.connectionDialog.collectAsState()
    // The box fills the window so that the strip can align to the top centre and the notices to
    // the bottom centre.
    Box(Modifier.fillMaxSize()) {
        if (settings.offlineOnly) {
            // Going online writes `offlineOnly = false` to the settings store. The settings
            // collected above then change, and the strip leaves on the next recomposition.
            OfflineStrip { model.settingsStore.update { it.copy(offlineOnly = false) } }
        }
        NoticeHost(model.itemContext, Modifier.align(Alignment.BottomCenter))
    }
    // Clearing the state reaches the `null` branch below, so no dialog is drawn.
    val close = { model.connectionDialog.value = null }
    when (dialog) {
        ConnectionDialog.MANAGE_SERVERS -> {
            // These flows are collected only while this branch is composed, so they are read only
            // while the dialog is open.
            val servers by model.savedServers.collectAsState()
            val current by model.serverConfig.collectAsState()
            val homeAddress by model.homeAddressState.collectAsState()
            ManageServersDialog(
                servers = servers,
                current = current,
                homeAddress = homeAddress,
                onSaveCurrent = SaveCurrentServerReference(model),
                onRename = model::renameSavedServer,
                onRemove = model::removeSavedServer,
                onAddServer = { model.connectionDialog.value = ConnectionDialog.ADD_SERVER },
                onLibraries = { model.connectionDialog.value = ConnectionDialog.LIBRARIES },
                onCheckAgain = model::checkHomeAddress,
                onDismiss = close,
            )
        }
        // A finished pairing first closes the dialog, then shows the home page.
        ConnectionDialog.ADD_SERVER -> PairingScene(model, onCancel = close) {
            close()
            model.navigate(SidebarItem.HOME)
        }
        ConnectionDialog.LIBRARIES -> {
            val libraries by model.libraryState.collectAsState()
            // The library list is collected only while this dialog is open. Closing it uses the
            // same `close` as the other dialogs.
            LibrariesDialog(libraries, ToggleLibraryReference(model), SelectAllLibrariesReference(model), model::refreshLibrary, close)
        }
        null -> Unit
    }
}

/** "Offline mode" at the top of the content, with the way back online. */
@Composable
private fun BoxScope.OfflineStrip(onGoOnline: () -> Unit) {
    val colors = AppTheme.colors
    // The row is only as wide as its content and sits below the top edge, on a raised, rounded
    // background.
    Row(
        Modifier.align(Alignment.TopCenter).padding(top = Spacing.small)
            .background(colors.surfaceElevated, RoundedCornerShape(Shapes.chip))
            .padding(horizontal = Spacing.large, vertical = Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.CloudOff, null, Modifier.size(16.dp), tint = colors.textSecondary)
        Text("Offline mode: only downloaded music plays", style = Typography.caption, color = colors.textSecondary)
        // Only this text takes presses. `onPress` calls the handler without a ripple.
        Text("Go online", style = Typography.label, color = colors.accent, modifier = Modifier.onPress(onGoOnline))
    }
}
