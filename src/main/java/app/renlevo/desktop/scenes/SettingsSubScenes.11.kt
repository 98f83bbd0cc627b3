package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.ServerInfo
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ServerInformationSection(
    api: SubsonicClient?,
    appearance: ThemeColors,
    serverInfo: MutableState<ServerInfo?>,
    dirty: MutableState<Boolean>,
    theme: MutableState<String?>,
    activeTheme: MutableState<ScanStatus?>,
    scope: CoroutineScope,
    success: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val info = serverInfo.value
    val subtitle = when {
        info == null -> when {
            // Loading takes precedence over a missing client and over a stored error message.
            dirty.value -> "Loading…"
            api == null -> "Not connected to a server."
            theme.value != null -> theme.value ?: "Could not read server information."
            else -> "Could not read server information."
        }
        else -> null
    }
    if (info == null) {
        Text(
            text = subtitle.orEmpty(),
            color = appearance.textSecondary,
            style = Typography.RichUiTitle,
        )
        // Without server information, only the subtitle is shown and no cards follow.
        return
    }

    subCard(title = "Server") {
        ServerDetails(info)
    }

    // The extensions card is shown only for OpenSubsonic servers.
    if (info.openSubsonic) {
        subCard(title = "Supported extensions") {
            ServerExtensionsScene(info, colors = appearance)
        }
    }

    subCard(title = "Library scan") {
        // Positional arguments: success becomes the busy flag and error becomes the message state
        // of the scan section.
        LibraryScanSection(activeTheme, api, scope, success, error, appearance)
    }
}

@Composable
private fun LibraryScanSection(
    serverScanStatus: MutableState<ScanStatus?>,
    api: SubsonicClient?,
    scope: CoroutineScope,
    dirty: MutableState<Boolean>,
    theme: MutableState<String?>,
    appearance: ThemeColors,
) {
    val status = serverScanStatus.value
    val scanningText = when {
        status == null -> "Unknown"
        status.scanning -> "Scanning…"
        else -> "Idle"
    }
    drawSubRow(label = "Status", value = scanningText)
    if (status?.count != null) {
        sectionGap()
        // Groups digits by the default locale, so 12345 shows as "12,345".
        drawSubRow(label = "Track count", value = "%,d".format(status.count))
    }
    sectionGap()

    val scanButtons = listOf("Quick Scan" to false, "Full Scan" to true)
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
    ) {
        for ((label, fullScan) in scanButtons) {
            // Both buttons stay disabled while any scan request is in flight, so a second scan
            // cannot be started on top of it.
            val enabled = !dirty.value && api != null
            // The handler is rebuilt only when scope, api or fullScan change.
            val onClick: () -> Unit = remember(scope, api, fullScan) {
                {
                    dirty.value = true
                    scope.launch {
                        runCatching {
                            // With no client, startScan is not called and the result is null, so
                            // the message clears and the scan status resets to null, which shows
                            // "Unknown".
                            api?.startScan(fullScan)
                        }.onSuccess {
                            val scanning = it?.scanning ?: false
                            val count = it?.count
                            theme.value = when {
                                // An idle result with no count clears any earlier message.
                                count == null -> if (scanning) "Scan running…" else null
                                scanning -> "Scan running… found $count track(s) so far."
                                else -> "Scan complete. The library now has $count track(s)."
                            }
                            serverScanStatus.value = it
                        }.onFailure {
                            theme.value = "Scan failed: ${it.message}"
                        }
                        // Reset after success or failure, and only once the request has returned.
                        dirty.value = false
                    }
                }
            }
            subPlainButton(label, enabled, onClick)
        }
    }
    val message = theme.value
    if (message != null) {
        Text(
            text = message,
            color = appearance.textMuted,
            style = Typography.RichUiMeta,
        )
    }
}

@Composable
private fun LibrarySyncSection(
    appearance: ThemeColors,
    serverScanStatus: MutableState<ScanStatus?>,
) {
    val status = serverScanStatus.value
    drawSubRow(
        label = "Status",
        value = status?.let { if (it.scanning) "Scanning" else "Idle" } ?: "Unknown",
    )
    val count = status?.count
    if (count != null) {
        sectionGap()
        drawSubRow(label = "Tracks on server", value = "%,d".format(count))
    }
    Text(
        text = "Sync asks your Navidrome server to scan its music folders for new, changed, or " +
            "removed files. Starting a scan usually needs an admin account on the server.",
        color = appearance.textMuted,
        style = Typography.RichUiMeta,
    )
}

// Click handler of the sync button: marks the sync as running, clears the last error and starts the scan.
private fun startLibrarySync(
    scope: CoroutineScope,
    syncing: MutableState<Boolean>,
    syncError: MutableState<String?>,
    api: SubsonicClient?,
    fullScan: Boolean,
    onComplete: () -> Unit,
    scanStatus: MutableState<ScanStatus?>,
) {
    // Set before launching so the running state and cleared error show at once.
    syncing.value = true
    syncError.value = null
    scope.launch {
        runCatching {
            api?.startScan(fullScan)
        }.onSuccess {
            scanStatus.value = it
            // onComplete runs only on success, including the no-client case where the status
            // becomes null.
            onComplete()
        }.onFailure {
            syncError.value = it.message
        }
        // The syncing flag is cleared whether the scan succeeded or failed.
        syncing.value = false
    }
}
