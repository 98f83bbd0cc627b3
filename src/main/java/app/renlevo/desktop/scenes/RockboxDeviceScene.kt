/*
 * Shows the desktop page for an attached Rockbox player: a placeholder when none is attached,
 * otherwise a header with device facts, storage and counts above either the on-player listings or
 * the sync view. The scene owns the page state (library, storage, refreshKey, selectedAlbum,
 * pendingExport, activeTask) and passes callbacks down to the list builders instead of sharing
 * objects. A load effect reads storage and then the library on the IO dispatcher, and it runs
 * again each time refreshKey changes. Every Delete action in the tabs, album grid, file browser
 * and album drill-down only sets pendingExport, which opens ExportDialog. That dialog offers to
 * delete from the player or to export a copy, and a finished delete bumps refreshKey so the lists
 * are read again. The toolbar tasks publish progress through flows that feed one shared message
 * dialog, chosen by activeTask.
 */
@file:Suppress("TooManyFunctions")

package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Notices
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.AudioFileUtils
import app.renlevo.desktop.rockbox.CoverArtFetcher
import app.renlevo.desktop.rockbox.LibraryContents
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.PlayerSettings
import app.renlevo.desktop.rockbox.PlaylistEntry
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxPlayback
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.rockbox.RockboxSendState
import app.renlevo.desktop.rockbox.RockboxSyncState
import app.renlevo.desktop.rockbox.ScrobbleSubmitter
import app.renlevo.desktop.rockbox.TagRepairer
import app.renlevo.desktop.rockbox.TextNormalizer
import app.renlevo.desktop.rockbox.TileText
import app.renlevo.desktop.rockbox.subtitle
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry composable. When device is null only the optional back link and a placeholder are drawn.
 * Otherwise every piece of state below is remembered per device, so a different player starts with
 * fresh tabs, tasks and library. The three server tasks need api, and the sync section needs both
 * api and syncService.
 */
@Composable
fun RockboxDeviceScene(
    device: MusicLibrary?,
    onEject: () -> Unit,
    api: SubsonicClient? = null,
    syncService: RockboxPlaylistSink? = null,
    serverUrl: String? = null,
    username: String? = null,
    musicFolders: List<String> = emptyList(),
    musicFolderId: String? = null,
    onPlayTracks: ((List<Track>, Int) -> Unit)? = null,
    onDisconnect: (() -> Unit)? = null,
    settings: DesktopSettings = DesktopSettings(),
    onSyncOptionsChange: (PlayerSettings) -> Unit = {},
    onBack: (() -> Unit)? = null,
    connection: RockboxSendState? = null,
    onDismissConnection: () -> Unit = {},
    /** Where a confirmed sync runs, so that it goes on when this page closes. */
    jobScope: CoroutineScope? = null,
) {
    val colors = AppTheme.colors
    // The early return keeps the code below free of null checks on device, and the state declared
    // after it is only created once a device is present.
    if (device == null) {
        Box(Modifier.fillMaxSize()) {
            onBack?.let {
                Box(Modifier.padding(Spacing.extraLarge)) {
                    BackButton(it)
                }
            }
            CenteredMessage {
                NoDeviceConnected(colors)
            }
        }
        return
    }

    // Stays null until the first read finishes; the stat chips and the tab content only appear
    // once it is set.
    var library by remember(device) { mutableStateOf<LibraryContents?>(null) }
    // Starts as an empty RockboxSyncState, and the storage bar stays hidden while its total is not
    // above zero.
    var storage by remember(device) { mutableStateOf(RockboxSyncState()) }
    var loading by remember(device) { mutableStateOf(true) }
    // Bumped by the Refresh button and after each finished delete. Every change restarts the load
    // effect below and, through key(), rebuilds the open album drill-down.
    var refreshKey by remember(device) { mutableStateOf(0) }

    // Reload storage figures and the library whenever the device changes or a refresh is requested.
    LaunchedEffect(device, refreshKey) {
        // Set before the reads so the tab area shows the reading message again on every refresh,
        // not only on the first load.
        loading = true
        // Storage is read before the library, one after the other on the IO dispatcher. A new
        // refreshKey cancels a load that is still running and starts over.
        storage = withContext(Dispatchers.IO) { device.readStorage() }
        library = withContext(Dispatchers.IO) { device.readLibrary() }
        loading = false
    }

    var libraryTab by remember(device) { mutableStateOf(DeviceTab.ALBUMS) }
    var section by remember(device) { mutableStateOf(SettingsSection.GENERAL) }
    var syncChecked by remember(device) { mutableStateOf(false) }

    // Once per device: open the sync section if the device already has a sync setup.
    LaunchedEffect(device) {
        // The flag is set before the IO read, so if this effect starts again for the same device
        // it returns at once and the section is switched automatically at most once.
        if (syncChecked) return@LaunchedEffect
        syncChecked = true
        // A non-null sync config means the player was set up for syncing before; otherwise the
        // page keeps the General section.
        if (withContext(Dispatchers.IO) { device.readSyncConfig() != null }) {
            section = SettingsSection.SYNC
        }
    }

    var selectedAlbum by remember(device) { mutableStateOf<RockboxAlbumItem?>(null) }
    // Holds the file, its display name and the flag handed on as ExportDialog's isFolder; null
    // means no dialog. Every Delete action on the page sets it, and it is cleared on dismiss or
    // after a delete.
    var pendingExport by remember(device) { mutableStateOf<Triple<File, String, Boolean>?>(null) }
    // Toolbar tasks run in this scope, so they are cancelled when the page leaves the composition;
    // only the sync view is given jobScope.
    val scope = rememberCoroutineScope()
    // Each helper is remembered per device, so a new player gets fresh instances and fresh
    // progress state. The scrobble helper is handed a JSON file in the app's data directory.
    val scrobbleSync = remember(device) {
        ScrobbleSubmitter(DataDirectories.dataDir().resolve("rockbox-scrobbles.json").toFile())
    }
    val artworkFinder = remember(device) { CoverArtFetcher() }
    val metadataFixer = remember(device) { TagRepairer() }
    // These flows drive the task dialog. Each stays null until its helper publishes progress, so
    // the dialog for that task only appears from then on.
    val scrobbleProgress by scrobbleSync.state.collectAsState()
    val artworkProgress by artworkFinder.state.collectAsState()
    val metadataProgress by metadataFixer.state.collectAsState()
    var themeMessage by remember(device) { mutableStateOf<String?>(null) }
    // Names the toolbar task the shared dialog reports on, as one of four fixed strings. Both
    // whens below match on exactly these strings, and any other value gives an empty title and no
    // dialog.
    var activeTask by remember(device) { mutableStateOf<String?>(null) }

    val dialogTitle = when (activeTask) {
        "artwork" -> "Find artwork"
        "metadata" -> "Fix metadata"
        "scrobble" -> "Sync scrobbles"
        "theme" -> "Install theme"
        else -> ""
    }
    // Null keeps the dialog closed. While a task runs this is a line such as "Finding artwork:
    // <item> 12/40", and once it is done it is the helper's summary. For the theme it is the text
    // installTheme returned, which stays null until that call finishes.
    val dialogMessage = when (activeTask) {
        "artwork" -> artworkProgress?.let {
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
            // The auto-sync card only shows while a send state is passed in, and its dismiss hands
            // control back to the caller.
            connection?.let { RockboxAutoSyncCard(it, onEject, onDismissConnection) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "On this player",
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = AppTypography.title,
                )
                // The three server tasks need a signed-in client and are hidden without one;
                // Install theme, Eject and Refresh always show.
                if (api != null) {
                    ToolbarButton(Icons.Filled.Refresh, "Sync scrobbles") {
                        activeTask = "scrobble"
                        // activeTask is set before the launch so the dialog follows this task's
                        // progress as soon as it is published.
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
                    // Cleared first so the message from an earlier install is not shown again
                    // while this one runs.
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
                // Only restarts the load; the selected tab, the section and any open album stay as
                // they are.
                ToolbarButton(Icons.Filled.Refresh, "Refresh") { refreshKey++ }
            }

            // Built once per device, and no info rows are shown when it returns null. The serial
            // and firmware rows are skipped when they are missing or blank.
            val deviceInfo = remember(device) { TileText.fromLibrary(device) }
            deviceInfo?.let { info ->
                InfoRow("Manufacturer", info.manufacturer)
                InfoRow("Model", info.modelName)
                InfoRow("Screen", info.screen)
                info.serial?.takeIf { it.isNotBlank() }?.let { InfoRow("Serial", it) }
                info.firmware?.takeIf { it.isNotBlank() }?.let { InfoRow("Rockbox", it) }
            }

            // This guard keeps StorageBar from dividing by a zero total.
            if (storage.total > 0.0) {
                StorageBar(storage.used, storage.free, storage.total)
            }

            // The counts are the sizes of the lists read from the device, so they only show after
            // the first library read.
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
            // The section pills follow the enum's declaration order. Pressing one swaps the whole
            // area below between the listings and the sync view.
            SettingsSection.entries.forEach { entry ->
                val selected = entry == section
                Text(
                    entry.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(Shapes.medium))
                        .background(if (selected) colors.accentSurface else colors.background)
                        .onPress { section = entry }
                        .padding(horizontal = Spacing.medium, vertical = 6.dp),
                    color = if (selected) colors.textPrimary else colors.textSecondary,
                    style = AppTypography.label,
                )
            }
        }

        if (section == SettingsSection.SYNC) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The sync view needs both the client and the playlist sink; without either of
                // them only a sign-in hint is shown.
                if (api != null && syncService != null) {
                    RockboxMapper.RockboxSyncView(
                        device,
                        api,
                        syncService,
                        serverUrl,
                        username,
                        null,
                        settings,
                        onOptionsChange = onSyncOptionsChange,
                        allowedScopePrefixes = musicFolders,
                        jobScope = jobScope,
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
                // The tab pills are drawn in the enum's declaration order and only change
                // libraryTab; the content below switches on it.
                DeviceTab.entries.forEach { tab ->
                    val selected = tab == libraryTab
                    Text(
                        tab.label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(Shapes.medium))
                            .background(if (selected) colors.accentSurface else colors.background)
                            .onPress { libraryTab = tab }
                            .padding(horizontal = Spacing.medium, vertical = 6.dp),
                        color = if (selected) colors.textPrimary else colors.textSecondary,
                        style = AppTypography.label,
                    )
                }
            }

            // Copied into a local val because a delegated var cannot be smart-cast. Null shows the
            // tab content, and any other value shows that album's file list.
            val album = selectedAlbum
            if (album == null) {
                // While loading, the reading message replaces the tab content, even if a library
                // from an earlier read is still held.
                if (loading) {
                    CenteredMessage {
                        Text("Reading device…", color = colors.textSecondary)
                    }
                } else {
                    // Album cards open the drill-down through the second-to-last callback. Every
                    // list's Delete reaches pendingExport through the last one.
                    library?.let { lib ->
                        TabContent(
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
                // Keyed on refreshKey so that after a delete the drill-down is rebuilt and its
                // remembered file list reads the folder again; remember(item) alone would keep the
                // old list.
                key(refreshKey) {
                RockboxAlbumDrill(
                    album,
                    { selectedAlbum = null },
                    { file, name -> pendingExport = Triple(file, name, false) },
                    onPlayTracks?.let { play -> { index: Int -> play(RockboxPlayback.albumTracks(album), index) } },
                )
                }
                // While an album is open the dialog is drawn here. The copy at the end of this
                // function is skipped whenever selectedAlbum is set, so only one of the two is
                // shown at a time.
                pendingExport?.let { (file, name, overwrite) ->
                    ExportDialog(
                        file,
                        name,
                        overwrite,
                        device,
                        syncService,
                        {
                            // Clearing the pending file closes the dialog. The refreshKey bump
                            // then reloads the library and rebuilds the open album without the
                            // deleted file.
                            pendingExport = null
                            refreshKey++
                        },
                        { pendingExport = null },
                    )
                }
            }
        }
    }

    // Covers deletes requested from the tabs and the file browser, which only show while no album
    // is selected.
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

    // The task dialog comes after the page content so it is drawn above it. Closing clears both
    // the task and the theme text, so the next install does not show a stale message.
    dialogMessage?.let { message ->
        val close = {
            activeTask = null
            themeMessage = null
        }
        MessagePrompt(dialogTitle, message, close)
    }
}

/**
 * Asks before deleting a file or folder from the player. Confirming launches the delete
 * on the composition's coroutine scope.
 */
@Composable
private fun RockboxDeleteConfirm(
    file: File,
    name: String,
    isDirectory: Boolean,
    library: MusicLibrary,
    sink: RockboxPlaylistSink?,
    onDeleted: () -> Unit,
    onDismiss: () -> Unit,
    /** When given, the prompt also offers to export a copy to this computer instead. */
    onExport: (() -> Unit)? = null,
) {
    // The delete runs in this prompt's scope, so it is cancelled if the prompt leaves the
    // composition while still waiting for the write queue to drain.
    val scope = rememberCoroutineScope()
    val title = "Delete \"$name\" from this player?"
    // Folder and file deletes share the title and differ only in this text.
    val message = if (isDirectory) {
        "This removes the whole folder and every track in it from the device. It cannot be undone. Your library on the server is not touched."
    } else {
        "This removes the file from the device. It cannot be undone. Your library on the server is not touched."
    }
    // The confirm lambda is remembered on its inputs, so recomposition hands ConfirmDialog the
    // same instance. The Export button only appears when onExport is given, and its label ends in
    // an ellipsis because it opens a folder chooser.
    ConfirmDialog(
        title,
        message,
        "Delete",
        remember(scope, isDirectory, file, sink, library, onDeleted) {
            { launchFileOperation(scope, onDeleted, sink, library, isDirectory, file) }
        },
        onDismiss,
        neutralLabel = onExport?.let { "Export\u2026" },
        onNeutral = onExport,
    )
}

// Album drill-down of the Rockbox device scene: it lists the audio files in an album folder,
// or a notice when there are none, under a back link and the album's title line.
@Composable
private fun RockboxAlbumDrill(
    item: RockboxAlbumItem,
    onBack: () -> Unit,
    onFile: (File, String) -> Unit,
    onIndex: ((Int) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // Keyed on item, so the folder is read once per album shown; files added or removed on disk
    // while it is open do not appear until the item changes or the device is reloaded.
    val files = remember(item) {
        // listFiles returns null for a missing or unreadable folder, which becomes an empty list
        // and the no-tracks notice. Extensions are lower-cased before the lookup, so upper- and
        // lower-case extensions are treated alike as long as audioExtensions holds lower-case
        // entries.
        item.folder.listFiles()
            ?.filter { it.isFile && AudioFileUtils.audioExtensions.contains(it.extension.lowercase()) }
            // "._" sidecar files are skipped
            ?.filterNot { it.name.startsWith("._") }
            ?.sortedBy { it.name }
            ?: emptyList()
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(horizontal = Spacing.Dimens.edge(), vertical = Spacing.Dimens.gap()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back link only clears selectedAlbum in the scene, so the tab that was showing
            // before stays selected.
            Text(
                "‹ Albums",
                color = colors.accent,
                style = Typography.header(),
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.corner()))
                    .onPress(onBack)
                    .padding(horizontal = Spacing.Dimens.gap(), vertical = 4.dp),
            )
            Box(Modifier.size(Spacing.Dimens.gap()))
            // Album and artist share one line, cut with an ellipsis when too long.
            Text(
                "${item.album} · ${item.artist}",
                color = colors.primaryText,
                style = Typography.header(),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (files.isEmpty()) CenteredMessage { renderNoTracks(colors) }
        else LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                horizontal = Spacing.Dimens.edge(),
                vertical = Spacing.Dimens.listInset(),
            ),
        ) {
            // Rows get the drill-down's own callbacks: pressing a name plays from that file, and
            // Delete asks first through onFile.
            buildItemList(files, colors, onFile, onIndex)
        }
    }
}

/** Shows the contents of the selected device tab. */
@Composable
private fun TabContent(
    tab: DeviceTab,
    contents: LibraryContents,
    library: MusicLibrary,
    onPlayTracks: ((List<Track>, Int) -> Unit)?,
    onAlbumClick: (RockboxAlbumItem) -> Unit,
    onOpen: (File, String, Boolean) -> Unit,
) {
    val q = AppTheme.colors
    when (tab) {
        DeviceTab.ALBUMS -> {
            if (contents.albums.isEmpty()) {
                CenteredMessage { TabContentEmptyText(q) }
            } else {
                // Adaptive cells fit as many columns as allow each one at least 168 dp. Ignoring
                // spacing, 700 dp of width gives four columns, and the leftover width is shared
                // among them.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(168.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(Spacing.contentPadding()),
                    verticalArrangement = Arrangement.spacedBy(Spacing.largeSpacing()),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.smallSpacing),
                ) { buildGridItems(contents, onPlayTracks, onAlbumClick, onOpen, q) }
            }
        }
        // Artist rows stand for folders (isDir true), so their Delete asks to remove the whole
        // folder. They have no press action.
        DeviceTab.ARTISTS -> SimpleRows(
            contents.artists.map { ListItem(it.name, formatCounts(it.albumCount, it.trackCount), it.folder, isDir = true) },
            onOpen,
        )
        // Pressing a song plays the whole song list from that song's own index, so playback
        // continues through the songs after it.
        DeviceTab.SONGS -> SimpleRows(
            contents.songs.mapIndexed { index, song ->
                ListItem(
                    song.title,
                    song.artist,
                    song.file,
                    isDir = false,
                    onClick = onPlayTracks?.let { play -> { play(RockboxPlayback.rowTracks(contents.songs), index) } },
                )
            },
            onOpen,
        )
        // A playlist always starts at its first entry, and its tracks are resolved against the
        // device library.
        DeviceTab.PLAYLISTS -> SimpleRows(
            contents.playlists.map { playlist ->
                ListItem(
                    playlist.name,
                    "Playlist",
                    playlist.file,
                    isDir = false,
                    onClick = onPlayTracks?.let { play -> { play(RockboxPlayback.entryTracks(playlist, library), 0) } },
                )
            },
            onOpen,
        )
        // The Files tab browses the device's folders directly instead of the parsed library lists.
        DeviceTab.DIRECTORIES -> browseDirectories(library, onOpen)
    }
}

/**
 * The singular form is used only for exactly one, and %,d adds the default locale's digit
 * grouping. For example, counts of 1 and 1234 give "1 album · 1,234 tracks" in an English locale,
 * and 0 gives "0 albums".
 */
fun formatCounts(albumCount: Int, trackCount: Int): String {
    val albums = if (albumCount == 1) "1 album" else "%,d albums".format(albumCount)
    val tracks = if (trackCount == 1) "1 track" else "%,d tracks".format(trackCount)
    return "$albums · $tracks"
}

@Composable
private fun SimpleRows(items: List<ListItem>, onItemClick: (File, String, Boolean) -> Unit) {
    val q = AppTheme.colors
    // An empty list shows the placeholder and returns before the LazyColumn is built.
    if (items.isEmpty()) { CenteredMessage { SimpleRowsEmptyText(q) }; return }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = Spacing.contentPadding(), vertical = Spacing.smallSpacing),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        addDeviceRows(items, q, onItemClick)
    }
}

/**
 * Cover art for a local album directory, found by a common cover filename inside that
 * directory (e.g. `cover.jpg`, `folder.png`). Falls back to a music note when no cover
 * image is present or it can't be decoded. Decoded with Skia.
 */
@Composable
private fun RockboxLocalCover(file: File) {
    val colors = AppTheme.colors
    // The names are tried in list order and the first one that exists wins; a folder holding both
    // folder.jpg and cover.png uses cover.png. Only these exact names are checked.
    val coverFile = remember(file) {
        listOf("cover.jpg", "cover.png", "folder.jpg", "folder.png", "cover.jpeg")
            .map { File(file, it) }
            .firstOrNull { it.exists() }
    }
    // Remembered per cover file, so decoding runs once per card and not on every recomposition.
    // Any read or decode error ends as null and shows the note icon.
    val bitmap = remember(coverFile) {
        coverFile?.let { cf ->
            runCatching {
                org.jetbrains.skia.Image.makeFromEncoded(cf.readBytes()).toComposeImageBitmap()
            }.getOrNull()
        }
    }
    if (bitmap != null) {
        androidx.compose.foundation.Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    } else {
        Icon(
            imageVector = Icons.Filled.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = colors.mutedColor(),
        )
    }
}

/** A small rounded, clickable icon-and-label button. */
@Composable
private fun ToolbarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(Shapes.cornerRadius()))
            .background(colors.surfaceColor())
            .onPress(onClick = onClick)
            .padding(horizontal = Spacing.Dimens.horizontalPadding(), vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.spacing()),
    ) {
        // The icon carries the label as its description as well as showing it as text.
        Icon(icon, contentDescription = label, modifier = Modifier.size(14.dp), tint = colors.textColor())
        Text(label, color = colors.textColor(), style = Typography.caption)
    }
}

@Composable
private fun StorageBar(
    usedGb: Double,
    freeGb: Double,
    totalGb: Double,
) {
    val colors = AppTheme.colors
    // The filled share of the bar: 30 of 120 GB gives 0.25. It is clamped to at least 0.02 so a
    // nearly empty player still shows a sliver, and to at most 1.0 when used exceeds total.
    // Callers must pass a total above zero.
    val progress = (usedGb / totalGb).coerceIn(0.02, 1.0).toFloat()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(12.dp)
                    .clip(CircleShape)
                    .background(colors.accent.copy(alpha = 0.18f)),
        ) {
            // The inner bar is drawn over the tinted track and fills that fraction of its width.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth(progress)
                        .height(12.dp)
                        .clip(CircleShape)
                        .background(colors.accent),
            )
        }
        Row {
            Text(
                text = "${formatGigabytes(usedGb)} GB used",
                modifier = Modifier.weight(1f),
                color = colors.primaryText,
                style = Typography.bodyStyle(),
            )
            // The weighted used text to the left pushes this free-of-total text to the right edge.
            Text(
                text = "${formatGigabytes(freeGb)} GB free of ${formatGigabytes(totalGb)} GB",
                color = colors.secondaryText(),
                style = Typography.bodyStyle(),
            )
        }
    }
}

// One decimal place; negative values are shown as zero.
fun formatGigabytes(value: Double): String = "%.1f".format(value.coerceAtLeast(0.0))

// ── Sub-composable components ─────────────────────────────────────────────

@Composable
private fun StatChip(value: Int, label: String) {
    val colors = AppTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap),
    ) {
        // The number is printed as plain digits, with no grouping, so 1234 shows as 1234, unlike
        // the counts in formatCounts.
        Text(
            text = "$value",
            style = Typography.numberStyle().copy(fontWeight = FontWeight.SemiBold),
            color = colors.textPrimary,
        )
        Text(
            text = label,
            style = Typography.labelStyle(),
            color = colors.textSecondary,
        )
    }
}

// ── Centered content helper ───────────────────────────────────────────────

@Composable
private fun CenteredMessage(content: @Composable () -> Unit) {
    // Fills all the space it is given and centers its content, so callers put it where the
    // remaining area should show a single message.
    Box(
        modifier = Modifier.fillMaxSize().padding(Spacing.outer()),
        contentAlignment = Alignment.Center,
    ) { content() }
}

// Placeholder shown while no Rockbox device is attached.
@Composable
private fun NoDeviceConnected(colors: ThemeColors) {
    Column(
        modifier = Modifier.padding(horizontal = Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "No Rockbox player connected",
            color = colors.textPrimary,
            style = AppTypography.title,
        )
        Text(
            "Plug a Rockbox iPod or player into this computer over USB. It shows up here, and in the sidebar, ready to sync.",
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTypography.body,
        )
    }
}

// ── Back link ─────────────────────────────────────────────────────────────

@Composable
private fun RockboxBackLink(onClick: () -> Unit) {
    val ls = Typography.linkStyle()
    val colors = AppTheme.colors
    Text(
        text = "‹ Settings",
        style = ls,
        color = colors.textPrimary,
        modifier = Modifier
            .then(Modifier.clip(RoundedCornerShape(AppShapes.card)))
            .onPress(onClick)
            .padding(horizontal = Spacing.inner(), vertical = 4.dp),
    )
}

@Composable
private fun browseDirectories(library: MusicLibrary, onFileSelected: (File, String, Boolean) -> Unit) {
    val colors = AppTheme.colors
    // Holds the folder being shown, remembered per library and starting at its root. It is a plain
    // MutableState so addDirectoryItems can change it directly.
    val current = remember(library) { mutableStateOf(library.root) }

    // Directories first, then regular files, each sorted by lower-cased name; macOS "._" metadata files are hidden
    val entries = remember(current.value) {
        // listFiles gives null for an unreadable folder, which becomes an empty listing, and the
        // two filters drop entries that are neither files nor folders. For example, Music/, apps/,
        // Zed.mp3 and b.m3u list as apps, Music, b.m3u, Zed.mp3.
        val visible = current.value.listFiles()
            ?.filterNot { it.name.startsWith("._") }
            .orEmpty()
        visible.filter { it.isDirectory }.sortedBy { it.name.lowercase() } +
            visible.filter { it.isFile }.sortedBy { it.name.lowercase() }
    }

    val rootPath = library.root.absolutePath
    val currentPath = current.value.absolutePath
    // Compared as absolute path strings. At the root the Up link has no press action and is drawn
    // in the secondary colour.
    val isRoot = currentPath == rootPath

    Column(Modifier.fillMaxSize()) {
        // Breadcrumb / up navigation
        Row(Modifier.padding(horizontal = Spacing.large, vertical = Spacing.small), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Up",
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.cornerSmall))
                    .let { if (isRoot) it else it.onPress { current.value = current.value.parentFile ?: library.root } }
                    .padding(horizontal = Spacing.small, vertical = 4.dp),
                color = if (isRoot) colors.textSecondary else colors.accent,
                style = Typography.label
            )
            Box(Modifier.size(Spacing.small))
            // Shown relative to the root: with root /mnt/player and current /mnt/player/Music/Rock
            // this prints /Music/Rock, and at the root the empty remainder becomes /.
            val relPath = currentPath.removePrefix(rootPath).ifEmpty { "/" }
            Text(text = relPath, color = colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Typography.caption)
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = Spacing.large, vertical = Spacing.medium)
        ) {
            // The LazyColumn's own receiver is passed as the scope argument, so the items are
            // added to this list.
            addDirectoryItems(entries, colors, onFileSelected, current, this)
        }
    }
}

private fun LazyListScope.addDirectoryItems(
    entries: List<File>,
    colors: ThemeColors,
    onFileSelected: (File, String, Boolean) -> Unit,
    current: MutableState<File>,
    scope: LazyListScope
) {
    // One lazy item per entry, each followed by a small spacer inside the same item.
    entries.forEach { entry ->
        scope.item {
            val bg = colors.surface
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Shapes.cornerMedium()))
                    .background(bg)
                    .onPress {
                        // Folders navigate in place by changing the shared state, which recomputes
                        // the entries. Files go to the scene's delete-or-export flow, always
                        // flagged as not a folder.
                        if (entry.isDirectory) {
                            current.value = entry
                        } else {
                            onFileSelected(entry, entry.name, false)
                        }
                    }
                    .padding(horizontal = Spacing.medium, vertical = Spacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val highlight = colors.highlight
                val row = Modifier.background(bg)
                // Folders and files get different leading glyphs, both drawn in the highlight
                // colour.
                val icon = if (entry.isDirectory) "\uD83D\uDCC1 " else "\uD83C\uDFB5 "
                Text(icon, modifier = row, color = highlight, style = Typography.body)
                Text(entry.name, modifier = row, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Typography.body)
            }
            Box(Modifier.size(Spacing.small))
        }
    }
}

// Private composables of the Rockbox device scene: a device info row and the auto-sync card.
// They use these members declared elsewhere:
//   Modifier.onPress(onClick: () -> Unit)
//   AppTheme.colors: ThemeColors
//   ThemeColors.textColor, labelColor, surfaceColor, iconColor
//   Typography.bodySmall, titleSmall
//   Spacing.horizontalPadding, spacing
//   Shapes.AppShapes.small, medium
//   StatusColors.neutral(): Color
//   RockboxSendState.error, queued, isActive, title, status

@Composable
private fun InfoRow(label: String, value: String) {
    val colors = AppTheme.colors
    // Label on the left, value on the right: the weighted spacer takes all the free width between
    // them, and the value keeps to one line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.labelColor,
            style = Typography.bodySmall,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            color = colors.textColor(),
            style = Typography.bodySmall,
            maxLines = 1,
        )
    }
}

@Composable
private fun RockboxAutoSyncCard(
    options: RockboxSendState,
    onEject: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    // An error wins over activity: with an error set, the first colour is used even while items
    // are queued. Otherwise any queued item, an active send or a non-empty status picks the second
    // colour, and a quiet state uses the secondary text colour.
    val accent = when {
        options.error != null -> Color(0xFFFB9C2A)
        options.queued > 0 || options.isActive || options.status.isNotEmpty() -> Color(0xFFFF9500)
        else -> colors.textSecondary
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.medium))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.spacing),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.spacing),
    ) {
        // The icon follows the error alone, not the busy state.
        Icon(
            imageVector = if (options.error != null) Icons.Filled.Eject else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // With an error, the title is a fixed word and the second line shows the error;
            // otherwise both lines come from the state. For example, with queued 3, status
            // "Copying" and no error: second colour, check icon, the state's title, and "Copying"
            // below.
            Text(
                text = if (options.error != null) "Auto-sync" else options.title,
                color = colors.textColor(),
                style = Typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = options.error ?: options.status,
                color = colors.labelColor,
                style = Typography.bodySmall,
            )
        }
        // Eject is only offered when there is no error, while the dismiss icon is always shown.
        if (options.error == null) {
            Text(
                text = "Eject",
                color = colors.textColor(),
                style = Typography.bodySmall,
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.small))
                    .background(colors.surfaceColor())
                    .onPress(onEject)
                    .padding(horizontal = Spacing.spacing, vertical = 5.dp),
            )
        }
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Dismiss",
            modifier = Modifier
                .size(16.dp)
                .onPress(onDismiss),
            tint = colors.iconColor,
        )
    }
}

/*
 * Part of the Rockbox device scene: the device tab content, the simple row lists
 * and the album items with their context menus.
 */

/** Placeholder shown by the tab content when there is nothing to list. */
@Composable private fun TabContentEmptyText(colors: ThemeColors) { Text("Nothing here yet.", color = colors.subtitle, style = Typography.body) }

/** Opens [item] from the context menu. */
private fun invokeOpenAction(openAlbum: (RockboxAlbumItem) -> Unit, item: RockboxAlbumItem) { openAlbum(item) }

/** Context menu entries for an album: play, open and delete. */
private fun buildContextMenu(play: ((List<Track>, Int) -> Unit)?, item: RockboxAlbumItem, openAlbum: (RockboxAlbumItem) -> Unit, delete: (File, String, Boolean) -> Unit) = listOf(
    MenuItem.ToggleItem("Play") { play?.invoke(RockboxPlayback.albumTracks(item), 0) },
    MenuItem.ToggleItem("Open") { invokeOpenAction(openAlbum, item) },
    MenuItem.ToggleItem("Delete from device") { delete(item.folder, item.album, true) },
)

/** Opens [item] when its card is pressed. */
private fun invokeClickAction(onClick: (RockboxAlbumItem) -> Unit, item: RockboxAlbumItem) { onClick(item) }

/** Album card: artwork box followed by the title and subtitle lines. */
@Composable private fun ItemContent(colors: ThemeColors, item: RockboxAlbumItem, openAlbum: (RockboxAlbumItem) -> Unit) {
    // Only the artwork box is a press target, and it opens the album; the title lines below do not
    // react. The press lambda is remembered on openAlbum and item.
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.gapSmall), horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(Shapes.card)).background(colors.surfaceRaised)
                .onPress(remember(openAlbum, item) { { invokeClickAction(openAlbum, item) } }),
            contentAlignment = Alignment.Center,
        ) { RockboxLocalCover(item.folder) }
        // Title and subtitle are each cut to one line.
        Text(item.album, color = colors.text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Typography.title)
        Text(item.subtitle, color = colors.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Typography.caption)
    }
}

/** Emits one grid item per album in [albums]. */
private fun LazyGridScope.buildGridItems(albums: LibraryContents, play: ((List<Track>, Int) -> Unit)?, openAlbum: (RockboxAlbumItem) -> Unit, delete: (File, String, Boolean) -> Unit, colors: ThemeColors) { items(albums.albums.size) { i -> GridItem(albums, play, openAlbum, delete, colors, i) } }

/** Album grid cell wrapped in its context menu. */
@Composable private fun GridItem(albums: LibraryContents, play: ((List<Track>, Int) -> Unit)?, openAlbum: (RockboxAlbumItem) -> Unit, delete: (File, String, Boolean) -> Unit, colors: ThemeColors, index: Int) {val item = albums.albums[index]
// The menu is passed as a remembered lambda that builds the entries when it is called. Play does
// nothing when no player callback is given. Delete from device passes the album folder with the
// folder flag set, so the scene asks to remove the whole folder.
val menuItems = remember(play, item, openAlbum, delete) { { buildContextMenu(play, item, openAlbum, delete) } }
// The whole card is the area the context menu belongs to.
contextMenuArea(items = menuItems) { ItemContent(colors, item, openAlbum) } }

/** Plays the tracks of [albums] starting at [i]. */
private fun invokeGridSelect(onSelect: (List<*>, Int) -> Unit, albums: LibraryContents, i: Int) { onSelect(RockboxPlayback.rowTracks(albums.songs), i) }

/** Plays the tracks of [localRows] from the start, if there are any. */
private fun invokeIfNotEmpty(localRows: PlaylistEntry, library: MusicLibrary, play: (List<*>, Int) -> Unit) { val tracks = RockboxPlayback.entryTracks(localRows, library); if (tracks.isNotEmpty()) play(tracks, 0) }

/** Placeholder shown by the simple row list when it is empty. */
@Composable private fun SimpleRowsEmptyText(colors: ThemeColors) { Text("Nothing here yet.", color = colors.subtitle, style = Typography.body) }

/** Runs the row action for [row]. */
private fun invokeRowAction(delete: (File, String, Boolean) -> Unit, row: ListItem) { delete(row.file, row.title, row.isDir) }

/** Adds one row per item: title and subtitle on the left, a "Delete" action on the right. */
private fun LazyListScope.addDeviceRows(
    items: List<ListItem>,
    colors: ThemeColors,
    onItemAction: (File, String, Boolean) -> Unit,
) {
    // Rows are created by index, and each one reads its ListItem by position in the list.
    items(items.size) { index ->
        val item = items[index]
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column is pressable only when the item has an onClick; otherwise only
            // Delete in the row reacts.
            Column(
                Modifier.weight(1f)
                    .let { m -> item.onClick?.let { m.onPress(it) } ?: m },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.title,
                    color = colors.textPrimary,
                    style = Typography.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.subtitle,
                    color = colors.textTertiary,
                    style = Typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Delete passes the row's file, title and folder flag to the scene, which opens the
            // delete-or-export dialog instead of deleting at once.
            Text(
                text = "Delete",
                color = colors.error,
                style = Typography.caption,
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.small))
                    .onPress { invokeRowAction(onItemAction, item) }
                    .padding(horizontal = Spacing.small, vertical = 2.dp),
            )
        }
    }
}

/** Returns the directory the picker is currently showing. */
private fun MutableState<File>.getDirectory(): File = value

/** Sets the directory the picker is currently showing. */
private fun MutableState<File>.setDirectory(f: File) { value = f }

private fun navigateUp(musicLibrary: MusicLibrary, directory: MutableState<File>) {
    val parent = directory.getDirectory().parentFile
    // parentFile is null at a filesystem root or for a path without a parent; the picker then goes
    // to musicLibrary.root instead of staying put.
    directory.setDirectory(parent ?: musicLibrary.root)
}

private fun navigateTo(file: File, directory: MutableState<File>) {
    directory.setDirectory(file)
}

private fun notifyFileSelected(
    onFileSelected: (File, String, Boolean) -> Unit,
    file: File,
) {
    onFileSelected(file, file.name, file.isDirectory)
}

// ---- What the scene's parts call ----

/** The two parts of the player's page: what is on it, and syncing it with the server. */
private enum class SettingsSection(val label: String) {
    /**
     * GENERAL is the starting section. The scene switches to SYNC on first open when the player
     * already has a sync config.
     */
    GENERAL("On the Player"),
    SYNC("Sync"),
}

/** The tabs listing what is on the player. */
private enum class DeviceTab(val label: String) {
    /**
     * Declaration order is the order of the pills, and ALBUMS is the tab shown first for each
     * device.
     */
    ALBUMS("Albums"),
    ARTISTS("Artists"),
    SONGS("Songs"),
    PLAYLISTS("Playlists"),
    /**
     * The DIRECTORIES entry is labelled "Files" and shows the folder browser.
     */
    DIRECTORIES("Files"),
}

/** One row of a simple list: its two lines, the file or folder it stands for, and what pressing it does. */
private data class ListItem(
    val title: String,
    val subtitle: String,
    val file: File,
    val isDir: Boolean,
    val onClick: (() -> Unit)? = null,
)

@Composable
private fun renderNoTracks(colors: ThemeColors) {
    Text("No music files in this folder.", color = colors.textSecondary, style = Typography.body)
}

/**
 * One row per audio file of an album folder: its number and name (pressing the name plays the
 * album from it, when [onIndex] is given) and a Delete action that asks first ([onFile]).
 */
private fun LazyListScope.buildItemList(
    files: List<File>,
    colors: ThemeColors,
    onFile: (File, String) -> Unit,
    onIndex: ((Int) -> Unit)?,
) {
    // Numbers shown start at 1 while onIndex gets the zero-based position, so the row shown as 3
    // plays from index 2.
    items(files.size) { index ->
        val file = files[index]
        // The display name is used both for the row text and for the Delete request, so the dialog
        // titles show it rather than the raw file name.
        val name = TextNormalizer.displayName(file.name)
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1}", modifier = Modifier.width(28.dp), color = colors.textMuted, style = Typography.caption)
            Text(
                name,
                modifier = Modifier.weight(1f).let { base -> onIndex?.let { play -> base.onPress { play(index) } } ?: base },
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Typography.body,
            )
            Text(
                "Delete",
                modifier = Modifier.clip(RoundedCornerShape(Shapes.small)).onPress { onFile(file, name) }
                    .padding(horizontal = Spacing.small, vertical = 2.dp),
                color = colors.error,
                style = Typography.caption,
            )
        }
    }
}

/**
 * What to do with [file] ([name]) on the player: delete it (with everything in it when
 * [isFolder]), or export a copy into a folder on this computer; a copy already there is only
 * replaced after asking. [onDone] runs once the file is deleted.
 */
@Composable
private fun ExportDialog(
    file: File,
    name: String,
    isFolder: Boolean,
    device: MusicLibrary,
    sink: RockboxPlaylistSink?,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Export and delete both run in this scope and are cancelled if the dialog closes first.
    val scope = rememberCoroutineScope()
    // Holds the folder that already has a copy, set after a failed export that did not overwrite;
    // a non-null value shows the replace prompt. Keyed on file, so another file starts without it.
    var replaceIn by remember(file) { mutableStateOf<File?>(null) }
    // Holds the final text of an export, success or failure, and once set it takes over the
    // dialog.
    var outcome by remember(file) { mutableStateOf<String?>(null) }
    // Clears any pending replace prompt, copies on the IO dispatcher and records the result. The
    // trailing Unit gives the lambda the type (File, Boolean) -> Unit instead of returning the
    // Job.
    val export = { folder: File, overwrite: Boolean ->
        replaceIn = null
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { device.exportFile(file, folder, overwrite) } }
                .onSuccess { outcome = "Copied \"$name\" to ${it.parent}." }
                .onFailure {
                    // A failed plain copy counts as a name clash when the target file exists:
                    // exporting track.flac into a folder that already holds track.flac asks to
                    // replace it. Any other failure, or one while overwriting, becomes the error
                    // text.
                    if (!overwrite && File(folder, file.name).exists()) replaceIn = folder
                    else outcome = "Could not copy \"$name\": ${it.message ?: it}"
                }
        }
        Unit
    }
    // Local copies let the delegated state be smart-cast in the when below.
    val message = outcome
    val existing = replaceIn
    // Order matters: a result beats the replace prompt, which beats the starting delete prompt.
    // Closing any of them ends the whole flow through onDismiss.
    when {
        message != null -> MessagePrompt("Export", message, onDismiss)
        existing != null -> ConfirmDialog(
            "Replace \"${file.name}\"?",
            "${existing.path} already holds a copy of it.",
            "Replace",
            { export(existing, true) },
            onDismiss,
        )
        else -> RockboxDeleteConfirm(file, name, isFolder, device, sink, onDone, onDismiss) {
            // Export asks for a folder first. Cancelling the chooser exports nothing and leaves
            // the delete prompt open.
            chooseExportFolder()?.let { export(it, false) }
        }
    }
}

// Asks for the folder on this computer to export into; null when cancelled.
private fun chooseExportFolder(): File? {
    // Only folders can be picked; the approve button is relabelled and the dialog has no parent
    // window.
    val chooser = JFileChooser().apply {
        dialogTitle = "Export to"
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    }
    // Any outcome other than approval, such as cancel or closing the window, gives null.
    return if (chooser.showDialog(null, "Export Here") == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/**
 * Deletes [file] from the player once [sink] has nothing left to write onto it, then calls
 * [onDeleted]; a failure shows a notice and leaves the prompt open.
 */
private fun launchFileOperation(
    scope: CoroutineScope,
    onDeleted: () -> Unit,
    sink: RockboxPlaylistSink?,
    library: MusicLibrary,
    isDirectory: Boolean,
    file: File,
) {
    scope.launch {
        // Checks every half second until the sink reports no pending items, and a null sink counts
        // as zero so the delete starts at once. For example, three queued items that drain in 1.2
        // s lead to about three checks before the delete.
        while ((sink?.itemCount() ?: 0) > 0) delay(500)
        // Runs on the IO dispatcher with the device root and the folder flag. runCatching turns
        // any thrown error into the failure branch, whose notice shows the error's message, or an
        // empty line when it has none, for four seconds.
        withContext(Dispatchers.IO) { runCatching { library.deleteFile(library.rootDir, file, isDirectory) } }
            .onSuccess { onDeleted() }
            .onFailure { Notices.Popup.show(Notices.Popup("Could not delete \"${file.name}\"", it.message.orEmpty(), showMillis = 4_000L)) }
    }
}
