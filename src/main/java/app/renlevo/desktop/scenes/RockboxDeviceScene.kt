package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.AppSettings
import app.renlevo.desktop.pointerClickable
import app.renlevo.desktop.rockbox.CoverArtFetcher
import app.renlevo.desktop.rockbox.LibraryContents
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.PlayerSettings
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxSendState
import app.renlevo.desktop.rockbox.RockboxService
import app.renlevo.desktop.rockbox.RockboxSyncState
import app.renlevo.desktop.rockbox.ScrobbleSubmitter
import app.renlevo.desktop.rockbox.TagRepairer
import app.renlevo.desktop.rockbox.TileText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun RockboxDeviceScene(
    device: MusicLibrary?,
    onEject: () -> Unit,
    api: SubsonicClient? = null,
    syncService: RockboxService? = null,
    serverUrl: String? = null,
    username: String? = null,
    musicFolders: List<String> = emptyList(),
    musicFolderId: String? = null,
    onPlayTracks: ((List<Track>, Int) -> Unit)? = null,
    onDisconnect: (() -> Unit)? = null,
    settings: AppSettings = AppSettings(),
    onSyncOptionsChange: (PlayerSettings) -> Unit = {},
    onBack: (() -> Unit)? = null,
    connection: RockboxSendState? = null,
    onDismissConnection: () -> Unit = {},
) {
    val colors = AppTheme.colors
    // With no device, the scene shows only a back button and a message and returns before any
    // per-device state is created.
    if (device == null) {
        Box(Modifier.fillMaxSize()) {
            onBack?.let {
                Box(Modifier.padding(Spacing.extraLarge)) {
                    BackButton(it)
                }
            }
            CenteredMessage {
                Text("No device connected", color = colors.textSecondary)
            }
        }
        return
    }

    // Keying these remembers on the device resets the library, storage, loading flag and refresh
    // counter whenever a different device is passed in.
    var library by remember(device) { mutableStateOf<LibraryContents?>(null) }
    var storage by remember(device) { mutableStateOf(RockboxSyncState()) }
    var loading by remember(device) { mutableStateOf(true) }
    var refreshKey by remember(device) { mutableStateOf(0) }

    // Reload storage figures and the library whenever the device changes or a refresh is requested.
    LaunchedEffect(device, refreshKey) {
        // While loading is true, the library list gives way to "Reading device…", but the stat
        // chips keep showing the previous library until the new read finishes.
        loading = true
        // Storage is read before the library, so the storage bar can update before the library
        // does.
        storage = withContext(Dispatchers.IO) { device.readStorage() }
        library = withContext(Dispatchers.IO) { device.readLibrary() }
        loading = false
    }

    var libraryTab by remember(device) { mutableStateOf(LibraryTab.ALBUMS) }
    var section by remember(device) { mutableStateOf(SettingsSection.GENERAL) }
    var syncChecked by remember(device) { mutableStateOf(false) }

    // Once per device: open the sync section if the device already has a sync setup.
    LaunchedEffect(device) {
        // The flag is set before the IO check, so for a given remembered device state the switch
        // to the sync section happens at most once and does not undo a later choice by the user.
        if (syncChecked) return@LaunchedEffect
        syncChecked = true
        if (withContext(Dispatchers.IO) { device.readSyncConfig() != null }) {
            section = SettingsSection.SYNC
        }
    }

    var selectedAlbum by remember(device) { mutableStateOf<RockboxAlbumItem?>(null) }
    // Holds the file, the display name and whether to overwrite; a non-null value opens the export
    // dialog.
    var pendingExport by remember(device) { mutableStateOf<Triple<File, String, Boolean>?>(null) }
    val scope = rememberCoroutineScope()
    // Scrobble sync state is kept in a JSON file in the app data directory; the helper objects are
    // rebuilt when the device changes.
    val scrobbleSync = remember(device) {
        ScrobbleSubmitter(DataDirectories.dataDir().resolve("rockbox-scrobbles.json").toFile())
    }
    val artworkFinder = remember(device) { CoverArtFetcher() }
    val metadataFixer = remember(device) { TagRepairer() }
    val scrobbleProgress by scrobbleSync.state.collectAsState()
    val artworkProgress by artworkFinder.state.collectAsState()
    val metadataProgress by metadataFixer.state.collectAsState()
    var themeMessage by remember(device) { mutableStateOf<String?>(null) }
    // These keys must match the branches in dialogTitle and dialogMessage; any other value shows
    // no dialog.
    var activeTask by remember(device) { mutableStateOf<String?>(null) }

    val dialogTitle = when (activeTask) {
        "artwork" -> "Find artwork"
        "metadata" -> "Fix metadata"
        "scrobble" -> "Sync scrobbles"
        "theme" -> "Install theme"
        else -> ""
    }
    // The dialog shows only while this is non-null, so a task stays silent until it emits its
    // first progress value.
    val dialogMessage = when (activeTask) {
        "artwork" -> artworkProgress?.let {
            // For example, while running this reads "Finding artwork: <item> 3/10"; once done it
            // shows the task's own summary.
            if (it.done) it.summary else "Finding artwork: ${it.currentItem} ${it.processed}/${it.total}"
        }
        "metadata" -> metadataProgress?.let {
            if (it.done) it.summary else "Fixing metadata: ${it.currentItem} ${it.processed}/${it.total}"
        }
        "scrobble" -> scrobbleProgress?.let {
            if (it.done) {
                it.summary + " Navidrome forwards these to Last.fm / ListenBrainz per your own server config."
            } else {
                "Syncing scrobbles: ${it.currentItem} ${it.processed}/${it.total}"
            }
        }
        "theme" -> themeMessage
        else -> null
    }

    Column(Modifier.fillMaxSize().background(colors.background)) {
        Column(
            Modifier.fillMaxWidth().padding(Spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            onBack?.let { BackButton(it) }
            connection?.let { ConnectionBanner(it, onEject, onDismissConnection) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "On this player",
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = AppTypography.title,
                )
                // The artwork, metadata and scrobble tools need a server client, so they are
                // hidden when signed out; installing a theme works without one.
                if (api != null) {
                    ToolbarButton(Icons.Filled.Refresh, "Sync scrobbles") {
                        activeTask = "scrobble"
                        // Jobs run in the composition's scope, so they are cancelled when this
                        // scene leaves composition.
                        scope.launch { scrobbleSync.syncPlays(device, api) }
                    }
                    Box(Modifier.size(Spacing.small))
                    ToolbarButton(Icons.Filled.Refresh, "Find artwork") {
                        activeTask = "artwork"
                        scope.launch { artworkFinder.embedCovers(device, api) }
                    }
                    Box(Modifier.size(Spacing.small))
                    ToolbarButton(Icons.Filled.Refresh, "Fix metadata") {
                        activeTask = "metadata"
                        scope.launch { metadataFixer.fixLibrary(device, api) }
                    }
                    Box(Modifier.size(Spacing.small))
                }
                ToolbarButton(Icons.Filled.Refresh, "Install theme") {
                    activeTask = "theme"
                    // Clearing the message keeps the theme dialog hidden until installTheme
                    // returns its result.
                    themeMessage = null
                    scope.launch { themeMessage = withContext(Dispatchers.IO) { device.installTheme() } }
                }
                Box(Modifier.size(Spacing.small))
                onDisconnect?.let {
                    ToolbarButton(Icons.Filled.LinkOff, "Disconnect", it)
                    Box(Modifier.size(Spacing.small))
                }
                ToolbarButton(Icons.Filled.Eject, "Eject", onEject)
                Box(Modifier.size(Spacing.small))
                // Bumping the counter restarts the loading effect above without changing the
                // device.
                ToolbarButton(Icons.Filled.Refresh, "Refresh") { refreshKey++ }
            }

            // If this returns null, the device info block is omitted; serial and firmware rows
            // appear only when non-blank.
            val deviceInfo = remember(device) { TileText.fromLibrary(device) }
            deviceInfo?.let { info ->
                InfoRow("Manufacturer", info.manufacturer)
                InfoRow("Model", info.modelName)
                InfoRow("Screen", info.screen)
                info.serial?.takeIf { it.isNotBlank() }?.let { InfoRow("Serial", it) }
                info.firmware?.takeIf { it.isNotBlank() }?.let { InfoRow("Rockbox", it) }
            }

            // The storage bar is skipped until a read reports a positive total.
            if (storage.total > 0.0) {
                StorageBar(storage.used, storage.free, storage.total)
            }

            library?.let { lib ->
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.large)) {
                    StatChip(lib.songs.size, "songs")
                    StatChip(lib.albums.size, "albums")
                    StatChip(lib.artists.size, "artists")
                    StatChip(lib.playlists.size, "playlists")
                }
            }
        }

        Row(
            Modifier.padding(horizontal = Spacing.extraLarge),
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            SettingsSection.entries.forEach { entry ->
                val selected = entry == section
                Text(
                    entry.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(Shapes.medium))
                        .background(if (selected) colors.accentSurface else colors.background)
                        .pointerClickable { section = entry }
                        .padding(horizontal = Spacing.medium, vertical = 6.dp),
                    color = if (selected) colors.textPrimary else colors.textSecondary,
                    style = AppTypography.label,
                )
            }
        }

        if (section == SettingsSection.SYNC) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (api != null && syncService != null) {
                    RockboxSyncPanel(
                        device,
                        api,
                        syncService,
                        serverUrl,
                        username,
                        musicFolderId,
                        settings,
                        onSyncOptionsChange,
                        musicFolders,
                    )
                } else {
                    CenteredMessage {
                        Text("Sign in to a server to sync", color = colors.textSecondary)
                    }
                }
            }
        } else {
            Row(
                Modifier.padding(horizontal = Spacing.extraLarge, vertical = Spacing.small),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                LibraryTab.entries.forEach { tab ->
                    val selected = tab == libraryTab
                    Text(
                        tab.label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(Shapes.medium))
                            .background(if (selected) colors.accentSurface else colors.background)
                            .pointerClickable { libraryTab = tab }
                            .padding(horizontal = Spacing.medium, vertical = 6.dp),
                        color = if (selected) colors.textPrimary else colors.textSecondary,
                        style = AppTypography.label,
                    )
                }
            }

            // Copying the delegated state into a local lets the null check smart-cast it.
            val album = selectedAlbum
            if (album == null) {
                if (loading) {
                    CenteredMessage {
                        Text("Reading device…", color = colors.textSecondary)
                    }
                } else {
                    library?.let { lib ->
                        LibraryContent(
                            libraryTab,
                            lib,
                            device,
                            onPlayTracks,
                            { selectedAlbum = it },
                            { file, name, overwrite -> pendingExport = Triple(file, name, overwrite) },
                        )
                    }
                }
            } else {
                // Exports started from an album view never overwrite an existing file.
                AlbumDetail(
                    album,
                    { selectedAlbum = null },
                    { file, name -> pendingExport = Triple(file, name, false) },
                    onPlayTracks?.let { play -> { index: Int -> play(album.tracks, index) } },
                )
                // With an album open, the export dialog is drawn here; the top-level copy below is
                // suppressed, so only one dialog shows.
                pendingExport?.let { (file, name, overwrite) ->
                    ExportDialog(
                        file,
                        name,
                        overwrite,
                        device,
                        syncService,
                        {
                            // A finished export clears the request and rereads the device so the
                            // new file appears.
                            pendingExport = null
                            refreshKey++
                        },
                        { pendingExport = null },
                    )
                }
            }
        }
    }

    // This copy covers exports started from the library lists, when no album is selected.
    pendingExport?.let { (file, name, overwrite) ->
        if (selectedAlbum == null) {
            ExportDialog(
                file,
                name,
                overwrite,
                device,
                syncService,
                {
                    pendingExport = null
                    refreshKey++
                },
                { pendingExport = null },
            )
        }
    }

    dialogMessage?.let { message ->
        val close = {
            activeTask = null
            themeMessage = null
        }
        // Confirm and dismiss both clear the task and the theme message, so the next theme install
        // starts with no dialog.
        MessageDialog(dialogTitle, message, "Close", close, close)
    }
}
