/*
 * Draws the Compose sync panel for a connected Rockbox player and holds the helpers that turn
 * desktop settings and the user's choices into player options. The view loads the player's stored
 * sync record and selection from MusicLibrary on the IO dispatcher, and the artist, album and
 * playlist pickers from the SubsonicClient. Each selection edit goes through saveSelection, which
 * updates the screen state at once and rewrites the record under configLock. The Sync button runs
 * prepareSync, which stores a TrackKeyResolver preview that opens a confirmation dialog;
 * confirming runs startSync, whose runSync holds the same lock while TrackKeyResolver.sync sends
 * work to the RockboxPlaylistSink. Playlist import runs separately through ServerInfo.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.PlayerSettings
import app.renlevo.desktop.rockbox.RockboxFolderLayout
import app.renlevo.desktop.rockbox.RockboxPlaylistRequest
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.rockbox.RockboxSendState
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncHelper
import app.renlevo.desktop.rockbox.RockboxSyncPreview
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.ServerIdentity
import app.renlevo.desktop.rockbox.ServerInfo
import app.renlevo.desktop.rockbox.SyncConfigStore
import app.renlevo.desktop.rockbox.SyncOrigin
import app.renlevo.desktop.rockbox.SyncTargetFormatter
import app.renlevo.desktop.rockbox.TrackKeyResolver
import app.renlevo.desktop.rockbox.describeSelection
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds the player sync screen. The option lists and panel spacing declared here are not read by
 * the sync view.
 */
// Maps desktop settings and sync choices onto Rockbox sync options, builds summaries
// and warnings, and keeps the format and bitrate tables.
object RockboxMapper {
    private val panelSpacing: Dp = 300.dp
    // Serialises writes of the player's sync record.
    private val configLock = Mutex()

    /** Sync panel for a connected player: sync scope, sync preview dialogs and the playlist import. */
    @Composable
    fun RockboxSyncView(
        library: MusicLibrary,
        server: SubsonicClient?,
        sink: RockboxPlaylistSink,
        serverUrl: String?,
        username: String?,
        password: String?,
        settings: DesktopSettings,
        onSent: (RockboxSendState) -> Unit = {},
        allowedScopePrefixes: List<String> = emptyList(),
        /** Called with the encoding and folder layout chosen here. */
        onOptionsChange: (PlayerSettings) -> Unit = {},
        /** Where a confirmed sync runs, so it goes on when the panel closes; the panel's own scope when null. */
        jobScope: CoroutineScope? = null,
    ) {
        // Without a server client the panel shows only a sign-in prompt and returns before any of
        // the state below is remembered.
        val colors = AppTheme.colors
        val coroutineScope = rememberCoroutineScope()
        if (server == null) {
            Box(modifier = Modifier.fillMaxSize().padding(Spacing.pagePadding), contentAlignment = Alignment.Center) {
                Text("Sign in to your music server to sync.", style = Typography.body, color = colors.textMuted)
            }
            return
        }
        // Most state is keyed on `library`, so switching to another player starts from empty
        // values; only the search text is kept across players.
        val config = remember(library) { mutableStateOf<RockboxSyncConfig?>(null) }
        val selection = remember(library) { mutableStateOf(RockboxSyncSelection()) }
        val artistOptions = remember(library) { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
        val albumOptions = remember(library) { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
        val playlistPairs = remember(library) { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
        val category = remember(library) { mutableStateOf(SyncCategory.ARTISTS) }
        val entitySearch = remember { mutableStateOf("") }
        val loadingScopes = remember(library) { mutableStateOf(false) }
        val status = remember(library) { mutableStateOf<String?>(null) }
        // Non-null while a preview is being prepared and while a confirmed sync reports progress;
        // its text shows under the Sync button, and its turning null is what makes the record
        // reload below.
        val dryRunGoal = remember(library) { mutableStateOf<RockboxSendState?>(null) }
        // A non-null preview opens one of the confirmation dialogs; it is cleared by dismissing
        // the dialog or by startSync.
        val dryRunResult = remember(library) { mutableStateOf<RockboxSyncPreview?>(null) }
        // Holds the text of the error prompt, filled by startSync failures or by the sink's
        // reported error.
        val inlineError = remember(library) { mutableStateOf<String?>(null) }

        // Reads the player's sync record, then loads the picker lists; a failed list keeps its previous value.
        LaunchedEffect(library) {
            // Both reads touch the player's storage, so they run off the UI thread before the
            // pickers load.
            withContext(Dispatchers.IO) {
                config.value = library.readSyncConfig()
                selection.value = library.readSyncSelection()
            }
            // Each list is stored as id-to-name pairs: the pickers filter and show the names and
            // toggle the ids.
            runCatching { server.listDistinctArtists() }
                .onSuccess { artists -> artistOptions.value = artists.map { it.id to it.name } }
            // The album picker offers the whole album list, read 500 albums a page.
            runCatching {
                buildList {
                    do {
                        // `offset = size` is the count gathered so far. With 1,200 albums the
                        // pages start at 0, 500 and 1,000; the last returns 200, fewer than 500,
                        // so the loop stops. With exactly 1,000 a third request at 1,000 returns
                        // nothing and ends it.
                        val page = server.loadAlbumList(AlbumCategory.ALPHABETICAL_BY_NAME, 500, offset = size)
                        addAll(page)
                    } while (page.size == 500)
                }
            }
                .onSuccess { albums -> albumOptions.value = albums.map { it.id to it.name } }
            runCatching { server.getPlaylists2() }
                .onSuccess { playlists -> playlistPairs.value = playlists.map { it.id to it.name } }
        }

        // The sync record is read again once a sync (or its preview) is over, so the summary and
        // the warnings follow what the last sync wrote.
        LaunchedEffect(library, dryRunGoal.value == null) {
            // The key includes the null check, so the effect reruns each time the flag flips, and
            // again when a sync or preview ends.
            if (dryRunGoal.value == null) config.value = withContext(Dispatchers.IO) { library.readSyncConfig() }
        }

        // The resolved server identity, set only when the stored record does not match the current
        // server; it feeds the replace warning.
        val pendingRestart = remember(library) { mutableStateOf<ServerIdentity.ConfigOption?>(null) }
        // Reruns when the stored or current server and username, or the allowed prefixes, change;
        // the value is cleared first so an old result is not shown during the check.
        LaunchedEffect(library, config.value?.serverURL, config.value?.serverUsername, serverUrl, username, allowedScopePrefixes) {
            pendingRestart.value = null
            val existing = config.value ?: return@LaunchedEffect
            // A null reason means the record matches the current server, so nothing is resolved
            // and the value stays null.
            RockboxSyncHelper.mismatchReason(existing, serverUrl, username, allowedScopePrefixes) ?: return@LaunchedEffect
            pendingRestart.value = ServerIdentity.Resolver.instance().resolve(library, server, serverUrl, username)
        }

        val playlistStatus = sink.status().collectAsState()
        // Keyed on the error text, so an error is copied into the prompt once per distinct
        // message; after dismissal the same message does not reopen it.
        LaunchedEffect(playlistStatus.value?.error) {
            playlistStatus.value?.error?.let { inlineError.value = it }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.pagePadding),
            verticalArrangement = Arrangement.spacedBy(Spacing.gapMedium),
        ) {
            // The player card and any warning appear only when a sync record exists on the player.
            config.value?.let { installed ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.accent.copy(alpha = 0.08f))
                        .border(1.dp, colors.accent.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                ) {
                    Text("This player", style = Typography.caption, color = colors.textSecondary)
                    Text(summarizeConfig(installed), style = Typography.body, color = colors.textPrimary)
                }
                // The warning block shows only when buildReplaceWarning returns text; the current
                // URL, username and prefixes are passed in that order.
                buildReplaceWarning(installed, serverUrl, username, allowedScopePrefixes, pendingRestart.value)?.let { warning ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(colors.warning.copy(alpha = 0.10f))
                            .border(1.dp, colors.warning.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                    ) {
                        Text("This player was synced from a different server", style = Typography.label, color = colors.textPrimary)
                        Text(warning, style = Typography.caption, color = colors.textSecondary)
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each radio click goes through saveSelection, so the choice is written to the
                // player at once.
                RadioButton(
                    selected = selection.value.entireLibrary,
                    onClick = { selectEntireLibrary(selection, coroutineScope, library) },
                    colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
                )
                Text("Entire library", style = Typography.body, color = colors.textPrimary)
                Box(modifier = Modifier.size(Spacing.gapMedium))
                RadioButton(
                    selected = !selection.value.entireLibrary,
                    onClick = { selectChosenItems(selection, coroutineScope, library) },
                    colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
                )
                Text("Selected", style = Typography.body, color = colors.textPrimary)
            }

            // With the whole library chosen the pickers are hidden, but the stored artist, album
            // and playlist sets are kept.
            if (selection.value.entireLibrary) {
                Text("Includes all your server playlists.", style = Typography.caption, color = colors.textSecondary)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.gapSmall), verticalAlignment = Alignment.Top) {
                    // One tab per SyncCategory; picking a tab clears the search so the new list
                    // starts unfiltered.
                    SyncCategory.entries.forEach { option ->
                        val chosen = option == category.value
                        Text(
                            option.label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (chosen) colors.surfaceSelected else colors.surface)
                                .onPress {
                                    category.value = option
                                    entitySearch.value = ""
                                }
                                .padding(horizontal = Spacing.gapSmall, vertical = 4.dp),
                            style = Typography.caption,
                            color = if (chosen) colors.textPrimary else colors.textMuted,
                        )
                    }
                }

                FilterField(
                    value = entitySearch.value,
                    onValueChange = { entitySearch.value = it },
                    placeholder = "Search",
                    modifier = Modifier.fillMaxWidth(),
                )
                // The list and the selected set are both taken from the current tab, so a toggle
                // always lands in the set the user is looking at.
                val baseItems = when (category.value) {
                    SyncCategory.ARTISTS -> artistOptions.value
                    SyncCategory.ALBUMS -> albumOptions.value
                    SyncCategory.PLAYLISTS -> playlistPairs.value
                }
                val shown = filterPairs(baseItems, entitySearch.value)
                val selectedIds = when (category.value) {
                    SyncCategory.ARTISTS -> selection.value.artistIDs
                    SyncCategory.ALBUMS -> selection.value.albumIDs
                    SyncCategory.PLAYLISTS -> selection.value.playlistIDs
                }
                RockboxScopePickList(
                    scopes = shown,
                    selected = selectedIds,
                    onToggle = { entityId -> toggleItem(selection, category, coroutineScope, library, entityId) },
                )
            }

            // How tracks are written: the format the server transcodes to, its bitrate, and where
            // each file goes on the player. A change is saved to the settings at once.
            val options = fromSettings(settings)
            Text("Format and folders", style = Typography.label, color = colors.textPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.gapSmall), verticalAlignment = Alignment.CenterVertically) {
                // A new format keeps the bitrate when offered, else pickBitrate picks one: MP3 at
                // 320 switched to Opus becomes 192, MP3 at 128 stays 128. The options are rebuilt
                // with createOptions so the file extension follows the format. The chips show what
                // `settings` holds, so a change appears once the caller passes updated settings.
                PopupChip(formatDisplayName(options.format), formatNames, ::formatDisplayName) { format ->
                    onOptionsChange(
                        createOptions(
                            format, pickBitrate(options.bitrate, format), options.artSize, options.overwriteDuplicates,
                            options.tracksAtOnce, options.folderLayout, options.folderTemplate,
                        ),
                    )
                }
                // For "raw" the list is empty, so no bitrate chip is shown.
                val rates = bitrateOptionsFor(options.format)
                if (rates.isNotEmpty()) {
                    PopupChip("${options.bitrate} kbps", rates, { "$it kbps" }) { onOptionsChange(options.copy(bitrate = it)) }
                }
                // The bitrate and layout chips use copy, so the format and extension stay as they
                // are.
                PopupChip(layoutLabel(options.folderLayout), RockboxFolderLayout.entries, ::layoutLabel) { layout ->
                    onOptionsChange(options.copy(folderLayout = layout))
                }
            }
            // The template field shows only for the template layout; every keystroke is sent
            // through onOptionsChange.
            if (options.folderLayout == RockboxFolderLayout.TEMPLATE) {
                FilterField(
                    value = options.folderTemplate,
                    onValueChange = { onOptionsChange(options.copy(folderTemplate = it)) },
                    placeholder = "%albumartist%/%year% - %album%/%track% %title%",
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "%albumartist% %artist% %album% %year% %track% %disc% %title% %genre%; \"/\" starts a folder.",
                    style = Typography.caption,
                    color = colors.textSecondary,
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The removal switch is stored in the selection and saved like the other selection
                // edits.
                Switch(
                    checked = selection.value.removeOutOfScope,
                    onCheckedChange = { setRemoveOutOfScope(selection, coroutineScope, library, it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.accent),
                )
                Box(modifier = Modifier.size(Spacing.gapSmall))
                Text("Remove items no longer selected from the iPod", style = Typography.body, color = colors.textPrimary)
            }
            // The warning shows when removal is on but no sync record was read from the player.
            if (selection.value.removeOutOfScope && config.value == null) {
                Text("RenleVo has no sync record on this player. Nothing is deleted without a second confirmation.", style = Typography.caption, color = colors.warning)
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                val label = if (loadingScopes.value) "Preparing\u2026" else "Sync"
                // The button is off while a preview is prepared or while the sink reports an
                // active job; a null sink status counts as not active.
                val enabled = !loadingScopes.value && playlistStatus.value?.isActive != true
                primaryButton(
                    text = label,
                    onClick = {
                        prepareSync(coroutineScope, loadingScopes, server, library, settings, selection, onSent, dryRunGoal, status, dryRunResult)
                    },
                    enabled = enabled,
                )
            }

            dryRunGoal.value?.let { goal ->
                Text(goal.status, style = Typography.caption, color = colors.textSecondary)
            }
            status.value?.let { message ->
                Text(message, style = Typography.caption, color = colors.textSecondary)
            }

            // One ServerInfo per player; its progress flow drives the import text below.
            val serverInfo = remember(library) { ServerInfo() }
            val importProgress = serverInfo.progress().collectAsState()
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.gapTiny)) {
                Text("Playlists made on this iPod", style = Typography.label, color = colors.textPrimary)
                Text(
                    "Copies the playlists in the player's Playlists folder to your Navidrome, one way. Playlists imported before are updated; your other server playlists are never overwritten.",
                    style = Typography.caption,
                    color = colors.textSecondary,
                )
                Row {
                    primaryButton(
                        text = "Sync Playlists (Copy to Navidrome)",
                        onClick = { importPlayerPlaylists(coroutineScope, serverInfo, library, server) },
                        enabled = !serverInfo.isDryRun,
                    )
                }
                importProgress.value?.let { progress ->
                    val text = if (progress.isFinished) {
                        progress.resultText
                    } else {
                        "Copying ${progress.currentPlaylist}\u2026 ${progress.processed}/${progress.total}"
                    }
                    Text(text, style = Typography.caption, color = colors.textSecondary)
                    if (progress.isFinished) {
                        progress.details.forEach { line ->
                            Text(line, style = Typography.caption, color = colors.textMuted)
                        }
                    }
                }
            }
        }

        // The dialog is chosen by the preview's removal count: 3 removals give the destructive
        // "Delete 3 tracks" dialog, 0 the plain one. Both confirm into startSync with the same
        // arguments, on `jobScope` when given, and only non-null send states reach onSent.
        dryRunResult.value?.let { result ->
            val summary = result.summary
            if (summary.removeCount > 0) {
                ConfirmDialog(
                    title = "Delete ${summary.removeCount} tracks from this player?",
                    message = buildString {
                        append("${summary.removeCount} tracks on this player are no longer in your ")
                        append("selected scope and will be DELETED from it.\n\n")
                        append("Only tracks RenleVo put there are removed. Anything else on ")
                        append("the device is left alone.\n\n")
                        append("Also: +${summary.addCount} added, ~${summary.reEncodeCount} re-encoded, ")
                        append("${summary.moveCount} moved, ")
                        append("${summary.skipCount} unchanged.")
                    },
                    confirmLabel = "Delete and Sync",
                    onConfirm = {
                        startSync(server, jobScope ?: coroutineScope, dryRunResult, library, inlineError, { state -> state?.let(onSent) }, sink, serverUrl, username, password, settings, selection, dryRunGoal, result)
                    },
                    onDismiss = { dryRunResult.value = null },
                )
            } else {
                ConfirmDialog(
                    title = "Sync",
                    message = buildString {
                        append("+${summary.addCount} add, ~${summary.reEncodeCount} re-encode, ")
                        append("${summary.moveCount} move, ")
                        append("-${summary.removeCount} remove, ${summary.skipCount} unchanged.")
                        // The note about skipped removals appears only in the dialog for zero
                        // removals.
                        if (!result.scopeComplete) {
                            append("\n\nSome library data could not be loaded, so removals are skipped this sync.")
                        }
                    },
                    confirmLabel = "Sync",
                    onConfirm = {
                        startSync(server, jobScope ?: coroutineScope, dryRunResult, library, inlineError, { state -> state?.let(onSent) }, sink, serverUrl, username, password, settings, selection, dryRunGoal, result)
                    },
                    onDismiss = { dryRunResult.value = null },
                    isDestructive = false,
                )
            }
        }
        // Confirming the prompt clears the error and closes it.
        inlineError.value?.let { error ->
            MessagePrompt(
                title = "Sync",
                message = error,
                onConfirm = { inlineError.value = null },
            )
        }
    }

    // The Settings format values.
    private val audioFormats = listOf("mp3", "aac", "ogg", "opus", "raw")

    // Every bitrate choice (kbps).
    private val bitrates = listOf(96, 128, 160, 192, 256, 320)

    // Runs a Rockbox sync of `selection`, reporting its progress through `onSend`.
    private suspend fun runSync(
        preview: RockboxSyncPreview,
        library: MusicLibrary,
        client: SubsonicClient,
        sink: RockboxPlaylistSink,
        selection: RockboxSyncSelection,
        serverUrl: String?,
        username: String?,
        password: String?,
        settings: PlayerSettings,
        onSend: (RockboxSendState) -> Unit,
    ) {
        // TrackKeyResolver.sync drives the work and calls back: a track list with string options
        // goes to submitSyncJob, a string with a track list to submitTracks, progress to onSend,
        // and the last lambda reads the sink's item count.
        TrackKeyResolver.sync(
            preview,
            library,
            settings,
            selection,
            serverUrl,
            username,
            password,
            { body, files ->
                submitSyncJob(sink, settings, client, library, body, files)
            },
            { tracks, rawKeys ->
                submitTracks(sink, library, settings, tracks, rawKeys)
            },
            onSend,
            { getItemCount(sink) },
        )
    }

    // The pairs whose second value contains the search query, case-insensitively;
    // all of them for a blank query.
    fun filterPairs(pairs: List<Pair<String, String>>, query: String): List<Pair<String, String>> {
        // Trimming first means "  beat " matches "The Beatles" and a query of only spaces returns
        // every pair.
        val q = query.trim()
        return if (q.isEmpty()) pairs else pairs.filter { it.second.contains(q, ignoreCase = true) }
    }

    // The selection with `id` toggled in `category`'s set.
    fun toggleSelection(
        selection: RockboxSyncSelection,
        category: SyncCategory,
        id: String,
    ): RockboxSyncSelection {
        // Adds a missing id and removes a present one: {a, b} toggled with b gives {a}, with c
        // gives {a, b, c}. The other categories' sets are carried over by copy.
        fun toggled(set: Set<String>): Set<String> =
            if (id in set) set - id else set + id
        return when (category) {
            SyncCategory.ARTISTS -> selection.copy(artistIDs = toggled(selection.artistIDs))
            SyncCategory.ALBUMS -> selection.copy(albumIDs = toggled(selection.albumIDs))
            SyncCategory.PLAYLISTS -> selection.copy(playlistIDs = toggled(selection.playlistIDs))
        }
    }

    // A one-line summary of a config: its scope, the tracks it holds, its encoding and
    // the host it was synced from.
    fun summarizeConfig(config: RockboxSyncConfig): String {
        // Parts are joined with " · ", for example "<scope> · 1,234 tracks · MP3 192"; the bitrate
        // is added without a unit, and the digit grouping follows the default locale.
        val parts = mutableListOf<String>()
        parts += describeSelection(config.selection)
        config.trackCount?.let { parts += "%,d tracks".format(it) }
        config.format?.let { format -> parts += formatDisplayName(format) + (config.bitrate?.let { " $it" } ?: "") }
        // A URL that fails to parse, or has no host, adds no "synced from" part.
        config.serverURL?.let { url -> runCatching { URI(url).host }.getOrNull()?.let { parts += "synced from $it" } }
        return parts.joinToString(" · ")
    }

    // The pre-sync warning naming the server the data on the player came from -- used
    // when the sync would replace another server's tracks.
    fun buildReplaceWarning(
        config: RockboxSyncConfig,
        serverName: String?,
        activeURL: String?,
        servers: Collection<String>,
        configOption: ServerIdentity.ConfigOption?,
    ): String? {
        // A null description means no warning card is shown.
        val source = SyncOrigin.OriginDescriber.describe(config, serverName, activeURL, servers, configOption)
            ?: return null
        // The stored username is added in parentheses only when the record has one.
        return if (config.serverUsername != null) {
            "It holds music from $source (${config.serverUsername}). Syncing will replace it with yours, " +
                "and Remove out of scope would delete it."
        } else {
            "It holds music from $source. Syncing will replace it with yours, " +
                "and Remove out of scope would delete it."
        }
    }

    // The format choices, in display order.
    val formatNames: List<String> get() = audioFormats

    /**
     * The full bitrate list, whatever the format; bitrateOptionsFor gives the per-format subset.
     */
    fun getBitrates(): List<Int> = bitrates

    // Display label for a Settings format value.
    fun formatDisplayName(format: String): String = when (format) {
        "mp3" -> "MP3"; "aac" -> "AAC"; "opus" -> "Opus"; "ogg" -> "Vorbis"
        "raw" -> "Original (no transcode)"   // original file -- no transcode, no bitrate
        else -> format.uppercase()
    }

    // The offered bitrates for a format, in ascending order -- empty when the format is
    // lossless (raw/original). Lossy Opus/Vorbis top out at 192.
    fun bitrateOptionsFor(format: String): List<Int> = when (format) {
        "raw" -> emptyList()                        // lossless original: bitrate N/A
        "opus", "ogg" -> listOf(96, 128, 160, 192)  // no 256/320
        else -> listOf(128, 192, 256, 320)
    }

    // Keep the current bitrate when the new format still offers it, else fall back to
    // 192 when offered, or to the first option.
    fun pickBitrate(requested: Int, format: String): Int {
        // Example: Opus at 256 is not offered, and 192 is, so 192 is returned. Every non-empty
        // table here contains 192, so first() is reached only if a table changes.
        val opts = bitrateOptionsFor(format)
        // For "raw", 320 stays 320, so the bitrate is kept for a later switch back to a lossy
        // format.
        if (opts.isEmpty()) return requested       // raw: no bitrate choice, keep the value
        if (requested in opts) return requested
        return if (192 in opts) 192 else opts.first()
    }

    // Builds sync settings from the saved desktop settings, so a Rockbox sync encodes the
    // way the user configured it (format, bitrate, art size, overwrite mode, tracks at
    // once, folder layout).
    fun fromSettings(s: DesktopSettings): PlayerSettings = createOptions(
        format = s.rockboxFormat,
        bitrate = s.rockboxBitrate,
        artSize = s.rockboxArtSize,
        overwriteDuplicates = s.rockboxOverwriteDuplicates,
        tracksAtOnce = s.rockboxTracksAtOnce,
        folderLayout = RockboxFolderLayout.fromLabel(s.rockboxFolderLayout),
        folderTemplate = s.rockboxFolderTemplate,
    )

    // The device-side sync options (encoding + folder layout + duplicate handling).
    fun createOptions(
        format: String,
        bitrate: Int,
        artSize: Int = 200,
        overwriteDuplicates: Boolean = false,
        tracksAtOnce: Int = 3,
        folderLayout: RockboxFolderLayout = RockboxFolderLayout.default,
        folderTemplate: String = "%albumartist%/%year% - %album%/%track% %title%",
    ): PlayerSettings {
        // Only AAC gets a different extension, "m4a"; any other value, "raw" included, becomes its
        // own extension.
        val ext = when (format) { "mp3" -> "mp3"; "aac" -> "m4a"; "opus" -> "opus"; "ogg" -> "ogg"; else -> format }
        // Arguments go in the constructor's positional order, with the derived extension second.
        return PlayerSettings(format, ext, bitrate, artSize, overwriteDuplicates, tracksAtOnce, folderLayout, folderTemplate)
    }

    private fun submitSyncJob(
        sink: RockboxPlaylistSink,
        device: PlayerSettings,
        client: SubsonicClient?,
        library: MusicLibrary,
        recs: List<Track>,
        options: Map<String, String>,
    ) {
        // The job's destination text comes from SyncTargetFormatter for the current device
        // settings.
        val dest = SyncTargetFormatter.describe(device)
        sink.submit(
            request = RockboxPlaylistRequest(
                tracks = recs,
                kind = "Sync",
                destination = dest,
                options = options,
            ),
            client = client,
            library = library,
            device = device,
        )
    }

    private fun submitTracks(
        sink: RockboxPlaylistSink,
        library: MusicLibrary,
        device: PlayerSettings,
        argument: String,
        args: List<Track>,
    ) {
        // Each track is paired with its key under the current device settings, in input order.
        val recs = args.map { TrackKeyResolver.keyFor(it, device) to it }
        sink.sendTracks(argument, recs, library)
    }

    private fun getItemCount(sink: RockboxPlaylistSink) = sink.itemCount()

    private fun startSync(
        client: SubsonicClient?,
        scope: CoroutineScope,
        state: MutableState<RockboxSyncPreview?>,
        library: MusicLibrary,
        pendingState: MutableState<String?>,
        onResult: (RockboxSendState?) -> Unit,
        sink: RockboxPlaylistSink,
        serverUrl: String?,
        username: String?,
        password: String?,
        settings: DesktopSettings,
        selectionState: MutableState<RockboxSyncSelection>,
        sendState: MutableState<RockboxSendState?>,
        preview: RockboxSyncPreview
    ) {
        // The preview is cleared first, so the dialog closes even when the client is null or the
        // space check stops the sync.
        setActiveEntry(state, null)
        if (client == null) return

        // If reading the free space throws, it counts as unlimited and the check below passes.
        val reFreePlayer = runCatching { library.rootDir.usableSpace }.getOrDefault(Long.MAX_VALUE)
        val addCount = preview.summary.addCount
        // Refuse to start when items would be copied but the player is almost full.
        if (addCount > 0 && reFreePlayer < 20_000_000L) {
            setPendingPath(pendingState, "The player has no free space. Free up space on it, or select fewer items, then sync again.")
            return
        }

        // The sync runs in the given scope, so with `jobScope` it is not tied to the panel's
        // lifetime.
        scope.launch {
            try {
                // The selection and settings are read when the job starts, not taken from the
                // preview.
                val freshSel = getSyncSelection(selectionState)
                val device = fromSettings(settings)
                // Holding configLock makes a selection save wait until the sync ends, and a sync
                // wait for a save in progress.
                configLock.withLock { runSync(
                    preview = preview,
                    library = library,
                    client = client,
                    sink = sink,
                    selection = freshSel,
                    serverUrl = serverUrl,
                    username = username,
                    password = password,
                    settings = device,
                    onSend = { state ->
                        setResult(sendState, state)
                        onResult(state)
                    }
                ) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failure; the finally block
                // still runs.
                throw e
            } catch (e: Throwable) {
                System.err.println("[RenleVo] Rockbox sync failed: $e")
                e.printStackTrace()
                val msg = e.message ?: ""
                // A message containing "No space" in any case gets the full-player text; anything
                // else shows the message, or the exception itself when there is none.
                setPendingPath(pendingState, if (msg.contains("No space", ignoreCase = true)) {
                    "The player is full. Free up space on it, or select fewer items."
                } else "Sync could not finish: ${e.message ?: e}")
            } finally {
                // This runs after success, after any caught Throwable and on cancellation, so the
                // send state is always reset and listeners get null.
                setResult(sendState, null)
                // The view's callback drops null, so this call does not reach onSent.
                onResult(null)
            }
        }
    }

    private fun saveSelection(
        scope: CoroutineScope,
        state: MutableState<RockboxSyncSelection>,
        library: MusicLibrary,
        next: RockboxSyncSelection
    ) {
        // The screen state changes at once; the write to the player follows on the IO dispatcher.
        setSelection(state, next)
        // Persist the new selection, keeping the stored server and last-sync details.
        scope.launch(Dispatchers.IO) { configLock.withLock {
            // With no stored record, every carried-over field below is null.
            val cfg = SyncConfigStore.load(SyncConfigStore.configFile(library))
            // The selection is read again inside the lock, so after quick successive edits each
            // queued write stores the newest selection rather than the one that queued it.
            SyncConfigStore.save(
                RockboxSyncConfig.fromSelection(getSyncSelection(state)).copy(
                    serverURL = cfg?.serverURL,
                    serverUsername = cfg?.serverUsername,
                    lastSyncAt = cfg?.lastSyncAt,
                    lastSyncAdded = cfg?.lastSyncAdded,
                    lastSyncRemoved = cfg?.lastSyncRemoved,
                    lastSyncReEncoded = cfg?.lastSyncReEncoded,
                    trackCount = cfg?.trackCount,
                    format = cfg?.format,
                    bitrate = cfg?.bitrate,
                    artSize = cfg?.artSize,
                ),
                SyncConfigStore.configFile(library)
            )
        } }
    }

    // How a folder layout is offered.
    private fun layoutLabel(layout: RockboxFolderLayout): String = when (layout) {
        RockboxFolderLayout.ARTIST_ALBUM -> "Artist/Album"
        RockboxFolderLayout.SERVER -> "As on the server"
        RockboxFolderLayout.TEMPLATE -> "Template"
    }

    private fun setActiveEntry(state: MutableState<RockboxSyncPreview?>, preview: RockboxSyncPreview?) {
        state.value = preview
    }

    private fun setPendingPath(state: MutableState<String?>, message: String?) {
        state.value = message
    }

    private fun getSyncSelection(state: MutableState<RockboxSyncSelection>): RockboxSyncSelection = state.value

    private fun setResult(state: MutableState<RockboxSendState?>, send: RockboxSendState?) {
        state.value = send
    }

    private fun setSelection(state: MutableState<RockboxSyncSelection>, selection: RockboxSyncSelection) {
        state.value = selection
    }

    /**
     * Only the flag changes, so switching back to "Selected" brings back the earlier picks.
     */
    private fun selectEntireLibrary(state: MutableState<RockboxSyncSelection>, scope: CoroutineScope, library: MusicLibrary) =
        saveSelection(scope, state, library, state.value.copy(entireLibrary = true))

    private fun selectChosenItems(state: MutableState<RockboxSyncSelection>, scope: CoroutineScope, library: MusicLibrary) =
        saveSelection(scope, state, library, state.value.copy(entireLibrary = false))

    /**
     * The category is read at click time, so the toggle lands in the tab currently shown.
     */
    private fun toggleItem(
        state: MutableState<RockboxSyncSelection>,
        category: MutableState<SyncCategory>,
        scope: CoroutineScope,
        library: MusicLibrary,
        id: String,
    ) = saveSelection(scope, state, library, toggleSelection(state.value, category.value, id))

    private fun setRemoveOutOfScope(state: MutableState<RockboxSyncSelection>, scope: CoroutineScope, library: MusicLibrary, remove: Boolean) =
        saveSelection(scope, state, library, state.value.copy(removeOutOfScope = remove))

    /**
     * Works out what syncing the selection would do, writing nothing: the preview then opens the
     * confirmation. While it runs the button reads "Preparing…"; a failure shows under it and is
     * reported through [onSent].
     */
    private fun prepareSync(
        scope: CoroutineScope,
        loading: MutableState<Boolean>,
        client: SubsonicClient,
        library: MusicLibrary,
        settings: DesktopSettings,
        selection: MutableState<RockboxSyncSelection>,
        onSent: (RockboxSendState) -> Unit,
        goal: MutableState<RockboxSendState?>,
        status: MutableState<String?>,
        preview: MutableState<RockboxSyncPreview?>,
    ) {
        // These are set before launching, so the button shows "Preparing…" and the old status
        // clears on the same frame.
        loading.value = true
        status.value = null
        goal.value = RockboxSendState("Sync", "Comparing your library with the player\u2026")
        scope.launch {
            try {
                // The preview uses the selection at tap time and settings built fresh from
                // `settings`.
                val result = TrackKeyResolver.preview(client, library, fromSettings(settings), selection.value)
                // A corrupt record only adds the status note; the preview is still stored and the
                // dialog opens.
                if (result.manifestCorrupt) status.value = "RenleVo's record of this player could not be read, so nothing is removed this sync."
                // Storing the preview opens the confirmation dialog.
                preview.value = result
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = "Could not prepare the sync: ${e.message ?: e}"
                status.value = message
                onSent(RockboxSendState("Sync", "", isActive = false, error = message))
            } finally {
                // Clearing the goal also lets the record reload in the view; the button is enabled
                // again afterwards.
                goal.value = null
                loading.value = false
            }
        }
    }

    // Copies the playlists made on the player to the server.
    private fun importPlayerPlaylists(scope: CoroutineScope, info: ServerInfo, library: MusicLibrary, client: SubsonicClient) {
        // The import runs on the IO dispatcher in the given scope; in the view that is the panel's
        // own scope, which is cancelled when the panel leaves the composition.
        scope.launch(Dispatchers.IO) { info.importPlaylists(library, client) }
    }
}
