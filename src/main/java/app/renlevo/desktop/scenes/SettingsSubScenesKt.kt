package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.ServerInfo
import app.renlevo.desktop.AppTheme

// Server information scene: loads the server details and scan status and passes them to its section.
@Composable
internal fun ServerInformationScene(onBack: () -> Unit, client: SubsonicClient?) {
    val tk = AppTheme.colors
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<ServerInfo?>(null) }
    var scan by remember { mutableStateOf<ScanStatus?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var extensionsResult by remember { mutableStateOf<String?>(null) }
    var advanced by remember { mutableStateOf(false) }
    // Starts true whenever a client exists, so the first frame already shows the loading strip
    // instead of empty details.
    var busy by remember { mutableStateOf(client != null) }

    // Keyed on client, so signing in or switching clients reruns both requests.
    LaunchedEffect(client) {
        if (client == null) { busy = false; return@LaunchedEffect }
        busy = true
        runCatching { client.getServerInfo() }.onSuccess { info = it }.onFailure { error = it.message }
        // A failed scan-status call only clears scan and leaves error untouched, so server info
        // still shows when scan status can't be fetched.
        runCatching { client.getScanStatus3() }.onSuccess { scan = it }.onFailure { scan = null }
        // Cleared only after both calls finish, whether or not they failed.
        busy = false
    }

    SubScene("Server information", onBack) {
        SettingsSubScaffold(title = "Server information", intro = "Compatibility details and onboarding helpers for RenleVo.") {
            if (client == null) {
                SettingsHeroStrip("Off-server", "The server information Subsonic experience end-points can't be executed until you sign in with a valid OpenSubsonic account. RenleVo's metadata-based library browse and local requirement management work when running standalone.")
            } else if (busy && (info == null)) {
                SettingsHeroStrip("Loading", "Fetching server info…")
            } else {
                SettingsHeroStrip("License", "RenleVo supports Subsonic + OpenSubsonic (navidrome-style loads for the organization scenes, lyrics! Scan controls can be used when supported by the server.")
            }
            // The section changes advanced and extensionsResult only through these callbacks.
            serverInfoSection(client, tk, info, busy, error, scan, scope, advanced, { v -> advanced = v }, extensionsResult) { extensionsResult = it }
        }
    }
}
