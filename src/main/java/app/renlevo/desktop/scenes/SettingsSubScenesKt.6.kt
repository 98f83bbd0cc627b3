package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.ServerInfo
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.primaryButton

// Content of the server address scene: the four setting sections followed by the save row.
@Composable
private fun ServerAddressContent(
    saving: Boolean,
    initialUrl: String,
    serverUrl: String,
    colors: ThemeColors,
    lanEnabled: Boolean,
    onRetry: () -> Unit,
    canRetry: Boolean,
    addressState: MutableState<String>,
    lanState: MutableState<String>,
    headersState: MutableState<String>,
    isDirty: Boolean,
    originalPrimary: String,
    originalSecondary: String,
    originalHeaders: String,
    onSaveTriple: Function3<String, String, String, Unit>,
    onSavePair: Function2<String, String, Unit>,
    onSaveSingle: (String) -> Unit
) {
    SettingsSection("Connection") {
        ConnectionSectionContent(serverUrl, colors, lanEnabled, onRetry, canRetry)
    }
    SettingsSection("Primary server URL") {
        PrimaryUrlContent(addressState, lanEnabled, serverUrl, colors)
    }
    SettingsSection("Secondary server URL (home network)") {
        SecondaryUrlContent(lanEnabled, colors, lanState)
    }
    SettingsSection("Custom HTTP headers") {
        HeadersContent(headersState, colors)
    }

    val savedState = remember { mutableStateOf(false) }
    val wasSavingState = remember { mutableStateOf(false) }
    // Keyed on saving and initialUrl, so this effect is cancelled and restarted whenever either
    // value changes. The two flags are remembered and keep their values across recompositions.
    LaunchedEffect(saving, initialUrl) {
        trackSaveCompletion(wasSavingState, saving, initialUrl, savedState)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (savedState.value) {
            // The icon has no content description because the "Saved" text beside it already
            // carries the meaning.
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.success
            )
            Text("Saved", color = colors.success, style = Typography.caption)
        }
        // The weighted spacer takes all free width. The saved indicator stays at the leading edge,
        // and the saving text and button sit at the trailing edge.
        Spacer(Modifier.weight(1f))
        if (saving) {
            Text("Saving\u2026", color = colors.textMuted, style = Typography.caption)
        }
        // Saving needs pending changes and a non-blank primary URL.
        val canSave = !saving && isDirty && addressState.value.isNotBlank()
        // Disabled while a save is running, so a second save cannot start before the first
        // completes.
        primaryButton(
            "Save changes",
            {
                // The original values are passed alongside the edited states.
                saveServerAddress(
                    originalPrimary,
                    originalSecondary,
                    originalHeaders,
                    onSaveTriple,
                    onSavePair,
                    onSaveSingle,
                    addressState,
                    lanState,
                    headersState
                )
            },
            canSave
        )
    }
}

private fun getServerInfo(state: MutableState<ServerInfo>): ServerInfo = state.value

private fun setServerInfo(state: MutableState<ServerInfo>, info: ServerInfo) {
    state.value = info
}

private fun getScanStatus(state: MutableState<ScanStatus>): ScanStatus = state.value

private fun setScanStatus(state: MutableState<ScanStatus>, status: ScanStatus) {
    state.value = status
}

private fun getPrimaryUrl(state: MutableState<String>): String = state.value

private fun setPrimaryUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getSecondaryUrl(state: MutableState<String>): String = state.value

private fun setSecondaryUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getDirty(state: MutableState<Boolean>): Boolean = state.value

private fun setDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSaved(state: MutableState<Boolean>): Boolean = state.value

private fun setSaved(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun ServerDetailsRows(info: ServerInfo) {
    // A null type shows "Unknown" rather than an empty value.
    InfoRow("Server type", info.type ?: "Unknown")
    // The version row and its leading divider appear only when a version is present.
    info.version?.let { version ->
        RowDivider()
        InfoRow("Server version", version)
    }
    RowDivider()
    // A null protocol version shows an empty value, but the row is still shown.
    InfoRow("API version", info.protocolVersion ?: "")
    RowDivider()
    InfoRow("OpenSubsonic", if (info.openSubsonic) "Yes" else "No")
}

@Composable
private fun ServerExtensionsRows(info: ServerInfo, colors: ThemeColors) {
    if (info.extensions.isEmpty()) {
        Text("None advertised", color = colors.textMuted, style = Typography.body)
    } else {
        info.extensions.forEachIndexed { index, extension ->
            if (index > 0) {
                RowDivider()
            }
            InfoRow(extension.name, extension.versionsLabel)
        }
    }
    // This caption is shown in both branches, including when no extensions are listed.
    Text(
        "Optional OpenSubsonic API capabilities this server supports. RenleVo uses these to enable features only when the server provides them.",
        color = colors.textMuted,
        style = Typography.caption
    )
}
