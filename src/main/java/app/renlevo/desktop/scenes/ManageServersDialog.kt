/*
 * Lists the saved servers in a modal card over a dimmed window. Its only local state is the server
 * being renamed and the server being removed, and each opens its own prompt. A server counts as
 * the signed-in one when its base URL and username both equal those of current. That test marks
 * its row and decides whether Save This Server is offered. Every change is handed to the caller's
 * callbacks. HomeAddressRow shows which address the connection uses and offers a new check.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.SavedServer
import app.renlevo.desktop.onPress

/**
 * The saved servers: each can be renamed or removed; the one signed in to is marked, with the
 * address in use when it has a home-network address ("Check again" asks it once more).
 * "Save This Server" is offered while the server signed in to is not saved; "Libraries…" picks its
 * music folders.
 */
@Composable
fun ManageServersDialog(
    servers: List<SavedServer>,
    current: ServerConfig?,
    homeAddress: ConnectionState?,
    onSaveCurrent: () -> Unit,
    onRename: (SavedServer, String) -> Unit,
    onRemove: (SavedServer) -> Unit,
    onAddServer: () -> Unit,
    onLibraries: () -> Unit,
    onCheckAgain: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    // Null means no prompt is open. A server value opens the name prompt (renaming) or the
    // confirmation (removing) for that server.
    var renaming by remember { mutableStateOf<SavedServer?>(null) }
    var removing by remember { mutableStateOf<SavedServer?>(null) }
    // Example: a saved server with the same base URL but another username is not the current one.
    // While current is null, no server matches.
    val isCurrent = { server: SavedServer -> current != null && server.config.baseUrl == current.baseUrl && server.username == current.username }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The shape is built once so that the shadow, clip and border share it.
        val shape = RoundedCornerShape(Shapes.dialogRadius())
        // The empty onPress on the card takes presses so they don't reach the backdrop's
        // onDismiss.
        Column(
            Modifier
                .width(480.dp)
                .heightIn(max = 520.dp)
                .shadow(24.dp, shape)
                .clip(shape)
                .background(colors.surface)
                .border(1.dp, colors.border, shape)
                .onPress {}
                .padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Text("Servers", style = Typography.title, color = colors.textPrimary)
            // weight(1f, fill = false) lets the list be as short as its rows but no taller than
            // the height left under the 520dp cap. Past that it scrolls, so the buttons below stay
            // on screen.
            Column(
                Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                if (servers.isEmpty()) {
                    Text("No saved servers yet.", style = Typography.body, color = colors.textSecondary)
                }
                servers.forEach { server ->
                    ServerRow(server, isCurrent(server), { renaming = server }, { removing = server })
                }
            }
            // The home-address row appears only when the signed-in server has an alternate URL.
            // homeAddress may still be null then, and the row reads null as unreachable.
            if (current != null && current.alternateUrl != null) {
                HomeAddressRow(homeAddress, onCheckAgain)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Offered only while signed in and while no saved entry matches the current server
                // by base URL and username.
                if (current != null && servers.none(isCurrent)) {
                    Button("Save This Server", ButtonStyle.SECONDARY, onSaveCurrent)
                }
                if (current != null) {
                    // Libraries… is offered only while a server is signed in to.
                    Button("Libraries…", ButtonStyle.SECONDARY, onLibraries)
                }
                Button("Add Server…", ButtonStyle.SECONDARY, onAddServer)
                Button("Done", ButtonStyle.PRIMARY, onDismiss)
            }
        }
    }
    // A submitted name is passed on before the prompt closes. Dismissing closes it without calling
    // onRename. Both prompts are composed after the dialog's box, so they follow it in the parent
    // layout.
    renaming?.let { server ->
        NamePrompt(
            title = "Rename Server",
            confirmText = "Rename",
            initialName = server.displayName,
            placeholder = "Server name",
            onSubmit = { name ->
                onRename(server, name)
                renaming = null
            },
            onDismiss = { renaming = null },
        )
    }
    // Removal happens only on confirm, for the server captured when its delete icon was pressed.
    // Dismissing leaves it saved.
    removing?.let { server ->
        ConfirmDialog(
            title = "Remove ${server.displayName}?",
            message = "RenleVo forgets this server and its password. Your music on the server is not touched.",
            confirmLabel = "Remove",
            onConfirm = {
                onRemove(server)
                removing = null
            },
            onDismiss = { removing = null },
        )
    }
}

/**
 * One saved server. When it is the current one, the row takes the selection colour and its name
 * gets "(signed in)". Rename and remove are pressable icons at the end.
 */
@Composable
private fun ServerRow(server: SavedServer, current: Boolean, onRename: () -> Unit, onRemove: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.controlRadius()))
            .background(if (current) colors.selection else colors.surface)
            .padding(horizontal = Spacing.medium, vertical = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Storage, null, Modifier.size(18.dp), tint = colors.textSecondary)
        Column(Modifier.weight(1f)) {
            Text(
                if (current) "${server.displayName} (signed in)" else server.displayName,
                style = Typography.label,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped before joining. A server with no username shows just its
            // base URL, and one with both shows "username · base URL".
            Text(
                listOf(server.username, server.config.baseUrl).filter { it.isNotBlank() }.joinToString(" · "),
                style = Typography.caption,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The icons carry content descriptions, and each press area is just the 18dp icon.
        Icon(Icons.Filled.Edit, "Rename", Modifier.size(18.dp).onPress(onRename), tint = colors.textSecondary)
        Icon(Icons.Filled.Delete, "Remove", Modifier.size(18.dp).onPress(onRemove), tint = colors.textSecondary)
    }
}

/** Which address of the server signed in to is in use, and "Check again". */
@Composable
private fun HomeAddressRow(state: ConnectionState?, onCheckAgain: () -> Unit) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.medium), verticalAlignment = Alignment.CenterVertically) {
        // A null state reads the same as UNREACHABLE, and the primary address is reported in use.
        val text = when (state) {
            ConnectionState.CHECKING -> "Checking the home network address…"
            ConnectionState.CONNECTED -> "In use: the home network address"
            ConnectionState.UNREACHABLE, null -> "In use: the primary address (the home address does not answer)"
        }
        Text(text, style = Typography.caption, color = colors.textSecondary, modifier = Modifier.weight(1f))
        // While a check runs, the link is greyed and has no press handler. No second check can
        // start until the state leaves CHECKING.
        Text(
            "Check again",
            style = Typography.label,
            color = if (state == ConnectionState.CHECKING) colors.textTertiary else colors.accent,
            modifier = if (state == ConnectionState.CHECKING) Modifier else Modifier.onPress(onCheckAgain),
        )
    }
}
