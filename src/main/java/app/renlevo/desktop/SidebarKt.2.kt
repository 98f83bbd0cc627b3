package app.renlevo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.KeyboardArrowDown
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.SavedServer
import java.net.URI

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
    // Keyed on config so the predicate is rebuilt when the active server changes, not reused with
    // a stale config.
    val isCurrent = remember(config) { { server: SavedServer -> server.matchesConfig(config) } }
    val currentServer = list.firstOrNull { isCurrent(it) }
    // Falls back to the host of the config's base URL, so a URL with scheme, port and path shows
    // only the host name. If URI parsing throws or yields a null host, the raw base URL is shown,
    // and "No server" when there is no config.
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
                // Capped at three lines so a long error cannot push the switcher out of the
                // sidebar.
                Text(
                    text = errorMessage,
                    color = colors.textPrimary,
                    style = Typography.bodyStyle(),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // "OK" is shown only when a retry callback exists. Otherwise the error stays
                // visible with no action.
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
            // Every entry matching the current config is left out, even though the label above
            // uses only the first one.
            val otherServers = list.filter { !isCurrent(it) }
            for (server in otherServers) {
                // Servers without a stored password are listed but cannot be switched to.
                val switchable = server.config.password.isNotBlank()
                // Same format as the collapsed label, so an entry reads the same before and after
                // it becomes current.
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
                            // Collapses the list after a selection. The list and the toggle are
                            // also disabled while isSwitching is true.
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
            // Offered only while no saved entry matches the active config. That includes a null
            // config, because nothing matches null.
            if (onSaveServer != null && list.none { isCurrent(it) }) {
                switcherActionRow("Save This Server", onSaveServer)
            }
            if (onManageServers != null) {
                switcherActionRow("Manage Servers...", onManageServers)
            }
        }
    }
}

/**
 * Matches on base URL and username only, so a saved entry still counts as current after its
 * password changes. A null config matches nothing.
 */
private fun SavedServer.matchesConfig(config: ServerConfig?): Boolean {
    val current = config ?: return false
    return this.config.baseUrl == current.baseUrl && this.config.username == current.username
}
