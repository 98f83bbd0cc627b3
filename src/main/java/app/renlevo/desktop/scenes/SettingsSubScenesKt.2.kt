package app.renlevo.desktop.scenes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.api.Formatter
import app.renlevo.android.api.LibraryStatistics
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ScanStatus
import app.renlevo.desktop.AppTheme
import kotlinx.coroutines.launch

@Composable
fun LibrarySyncScene(
    onBack: () -> Unit,
    api: SubsonicClient?,
    onSync: () -> Unit
) {
    val themeColors = AppTheme.colors
    val scope = rememberCoroutineScope()
    var scanStatus by remember { mutableStateOf<ScanStatus?>(null) }
    var isScanning by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(api) {
        // A failing status request leaves no status shown
        scanStatus = api?.let { client -> runCatching { client.getScanStatus() }.getOrNull() }
    }

    SubScene(
        title = "Library Sync",
        onClick = onBack
    ) {
        applicationSwitch(
            label = "Automatic Sync",
            description = "Automatically update the local cache of the library",
            checked = AppState.autoSync,
            onCheckedChanged = { AppState.autoSync = it }
        )
        Spacer(Modifier.height(3.dp))
        clickyNavigationDrawerItem(
            label = "Synchronize Library",
            description = "Use this button to manually update the local library",
            icon = AppIcons.GENERIC_ARROW
        ) {
            // The guard ignores clicks while a sync is still running, so repeated taps never start
            // overlapping syncs.
            if (!isScanning) {
                scope.launch {
                    isScanning = true
                    message = null
                    try {
                        // The status is read before onSync runs, so it shows the scan state from
                        // before this sync. With no client it becomes null, and onSync is still
                        // called.
                        scanStatus = api?.getScanStatus()
                        onSync()
                    } catch (e: Throwable) {
                        message = e.message ?: "Sync failed"
                    }
                    // This reset runs whether the sync succeeded or its exception was caught, so
                    // the button works again either way.
                    isScanning = false
                }
            }
        }

        message?.let { text ->
            Spacer(Modifier.height(6.dp))
            Text(text, color = themeColors.subtext, fontSize = 13.sp)
        }

        scanStatus?.let { status ->
            Text(
                text = when {
                    // Without a percentage, the text is plain "Scanning...".
                    status.scanning -> status.progressPercent?.let { "Scanning... $it%" } ?: "Scanning..."
                    status.lastScan != null -> "Last scan: ${status.lastScan}"
                    else -> "No scan running"
                },
                color = themeColors.subtext,
                fontSize = 13.sp
            )
        }

    }
}

/**
 * "playlist" and "playlists" are separate keys with separate labels. Any other key falls back to
 * "Cached <key>".
 */
private fun cacheLabel(key: String): String {
    return when (key) {
        "artist" -> "Cached artists"
        "album" -> "Cached albums"
        "playlist" -> "Cached playlists"
        "playlists" -> "Cached playlist lists"
        else -> "Cached $key"
    }
}

@Composable
fun LibraryStatisticsScene(
    onBack: () -> Unit,
    api: SubsonicClient?,
    lastScanMillis: Long?,
    isScanning: Boolean,
    scanLabel: String?,
    onSongCountClick: (Int) -> Unit,
    onRefresh: () -> Unit,
    onSongsLoaded: (Int?) -> Unit
) {
    val themeColors = AppTheme.colors
    // Bumping this counter is what restarts the loading effect below, because it is one of the
    // effect's keys.
    var refreshTick by remember { mutableStateOf(0) }
    var stats by remember { mutableStateOf<LibraryStatistics?>(null) }
    // It starts true so the first frame shows the loading state before the effect has run.
    var isLoading by remember { mutableStateOf<Boolean>(true) }

    LaunchedEffect(api, refreshTick) {
        isLoading = true
        stats = if (api != null) Formatter.loadStats(api) else null
        isLoading = false
        // This receives null when there is no client.
        onSongsLoaded(stats?.songs)
    }

    SubScene(
        title = "Library statistics",
        onClick = onBack,
        actionContent = {
            Spacer(Modifier.width(8.dp))
            Box(Modifier.clickable(onClick = {
                refreshTick += 1
                onRefresh()
            })) {
                Icon(
                    painter = painterResource(AppIcons.AUTH_RELOAD),
                    contentDescription = "Refresh",
                    tint = themeColors.muted,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    ) {
        showLibraryStatistics(themeColors, stats, isLoading, lastScanMillis, isScanning, onSongCountClick, scanLabel)
    }
}

/**
 * Leftover seconds are dropped. For example, 93784 gives "1 d 2 h", 3700 gives "1 h 1 min", and
 * anything under 60 gives "0 min".
 */
private fun formatDuration(seconds: Long): String {
    val days = seconds / 86400
    val hours = (seconds % 86400) / 3600
    val minutes = (seconds % 3600) / 60
    return when {
        days > 0 -> "${days} d ${hours} h"
        hours > 0 -> "${hours} h ${minutes} min"
        else -> "${minutes} min"
    }
}
