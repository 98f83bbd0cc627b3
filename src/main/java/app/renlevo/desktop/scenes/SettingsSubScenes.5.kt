package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.primaryButton

@Composable
fun ServerAddressScene(
    onBack: () -> Unit,
    host: String,
    port: String,
    address: String?,
    secure: Boolean,
    showLan: Boolean,
    addressError: String?,
    onSave: (String, String) -> Unit,
    onAddressErrorDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    allowHeaders: Boolean = false,
    headers: String = "",
    onHeadersChange: (String) -> Unit = {},
    onSaveHeaders: (String, String, String) -> Unit = { _, _, _ -> },
    headersError: String? = null,
    onHeadersErrorDismiss: () -> Unit = {},
) {
    val colors = AppTheme.colors
    // Each buffer is keyed on the incoming value, so a new host, port or headers from the caller
    // discards local edits.
    val hostState = remember(host) { mutableStateOf(host) }
    val portState = remember(port) { mutableStateOf(port) }
    val headersState = remember(headers) { mutableStateOf(headers) }
    // Values are compared trimmed, so whitespace-only edits leave Save disabled.
    val hasChanges = hostState.value.trim() != host.trim() || portState.value.trim() != port.trim() || headersState.value.trim() != headers.trim()
    SubScene("Server addresses", onBack) {
        if (secure && showLan) {
            InfoPanel("Your Navidrome supports TLS but has no built-in HTTPS listener. For secure LAN access, put a reverse proxy (nginx, Caddy, etc.) in front of it.")
        }
        if (!showLan) {
            FormTextField(value = hostState.value, onValueChange = { hostState.value = it }, label = "Server address")
            FormTextField(value = portState.value, onValueChange = { portState.value = it }, label = "Port")
        }
        if (showLan && allowHeaders) {
            SettingsHeader("Headers (optional)", "Use this if your server is behind an authenticating proxy that requires additional headers (e.g. Cf-Access-Client-Id and Cf-Access-Client-Secret for a Cloudflare Tunnel). Add one header per line as Name: value.")
            FormTextField(value = headersState.value, onValueChange = { headersState.value = it }, label = "Additional Headers", minLines = 2)
        }
        val fullAddress = if (showLan) hostState.value else "${address.orEmpty().trimEnd('/')}:${portState.value.trim()}"
        primaryButton(if (showLan) "Save" else "Save & Reconnect {${fullAddress.trimEnd('/')}}", {
            // With showLan, host and port are trimmed but the header text is passed as typed;
            // otherwise only host and port are saved.
            if (showLan) onSaveHeaders(hostState.value.trim(), portState.value.trim(), headersState.value) else onSave(hostState.value.trim(), portState.value.trim())
            // Runs after either save callback, whatever it reports.
            onSaved()
        }, enabled = hasChanges)
    }
    // Both dialogs can be shown together; confirming and dismissing call the same handler.
    if (headersError != null) MessagePrompt("Couldn't update custom headers", headersError, onConfirm = onHeadersErrorDismiss)
    if (addressError != null) MessagePrompt("Couldn't update server address", addressError, onConfirm = onAddressErrorDismiss)
}

@Composable
private fun ActiveNowBadge() {
    val colors = AppTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp), tint = colors.success)
        Text("Active now", color = colors.success, style = AppTypography.caption)
    }
}
