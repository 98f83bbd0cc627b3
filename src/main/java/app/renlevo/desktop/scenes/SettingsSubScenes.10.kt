package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

@Composable
private fun addressSection(
    state: MutableState<String>,
    hasOverride: Boolean,
    activeUrl: String?,
    theme: ThemeColors,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        placeholder = SidebarFont.addressPlaceholder(),
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    // The badge shows only when no override is set and an active URL exists.
    if (!hasOverride && activeUrl != null) activeNowBadge()
    Text(
        "Your always-reachable address (public domain or tunnel). It is verified with the server when you " +
            "change it.",
        color = theme.secondaryText(),
        style = Typography.helperText(),
    )
}
@Composable
private fun lanAddressSection(
    isOnLan: Boolean,
    theme: ThemeColors,
    state: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
    ) {
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it },
            placeholder = SidebarFont.lanAddressPlaceholder(),
            modifier = Modifier.weight(1f),
            singleLine = true,
        )
        // The button appears only for non-blank text and clears the field to an empty string.
        if (state.value.isNotBlank()) subPlainButton("Remove") { state.value = "" }
    }
    // This badge depends only on isOnLan, not on the field's content.
    if (isOnLan) activeNowBadge()
    Text(
        "Optional LAN address used automatically while you're at home. It is saved as-is and checked for " +
            "reachability in the background, so you can set it even when away.",
        color = theme.secondaryText(),
        style = Typography.helperText(),
    )
}
@Composable
private fun headersSection(
    state: MutableState<String>,
    theme: ThemeColors,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        placeholder = SidebarFont.headersPlaceholder(),
        modifier = Modifier.fillMaxWidth(),
        singleLine = false,
        minLines = 2,
    )
    Text(
        "One per line, as Name: value. Checked with your server before it is saved, and the old headers stay " +
            "live if the check fails. Leave it empty to remove them.",
        color = theme.secondaryText(),
        style = Typography.helperText(),
    )
}
private fun MutableState<Boolean>.readFlag(): Boolean = value
private fun MutableState<Boolean>.writeFlag(v: Boolean) {
    value = v
}
// Commits only what differs from the current settings: both addresses together with the headers,
// the addresses alone, or the headers alone.
private fun commitChangedFields(
    onCommitUrl: (String, String, String) -> Unit,
    onCommitLanUrl: (String, String) -> Unit,
    onCommitHeaders: (String) -> Unit,
    serverUrl: MutableState<String>,
    localLanUrl: MutableState<String>,
    headers: MutableState<String>,
    currentUrl: String,
    currentLanUrl: String,
    currentHeaders: String,
) {
    // Comparisons are trimmed, so edits that only add or remove surrounding whitespace never
    // trigger a commit. For example, " a " against "a" counts as unchanged.
    val sameUrl = serverUrl.value.trim() == currentUrl.trim()
    val sameLan = localLanUrl.value.trim() == currentLanUrl.trim()
    // Headers are compared trimmed but passed on untrimmed, so the callback receives the text
    // exactly as typed, including blank lines.
    val sameHeaders = headers.value.trim() == currentHeaders.trim()
    // Branch order matters: the combined case must come first, because the addresses-only branch
    // would also match it and the header change would be dropped.
    when {
        (!sameUrl || !sameLan) && !sameHeaders ->
            onCommitUrl(serverUrl.value.trim(), localLanUrl.value.trim(), headers.value)
        !sameUrl || !sameLan -> onCommitLanUrl(serverUrl.value.trim(), localLanUrl.value.trim())
        !sameHeaders -> onCommitHeaders(headers.value)
        else -> Unit
    }
}
