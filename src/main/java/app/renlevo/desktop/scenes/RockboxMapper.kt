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
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.cursorClickable
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.rockbox.RockboxSendState
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncHelper
import app.renlevo.desktop.rockbox.RockboxSyncPreview
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.ServerIdentity
import app.renlevo.desktop.rockbox.ServerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the player sync screen. The option lists and panel spacing declared here are not read by
 * the sync view.
 */
object RockboxMapper {
    private val audioFormats: List<String> = listOf("raw", "mp3", "aac", "opus", "ogg")
    private val bitrates: List<Int> = listOf(100, 150, 200, 300)
    private val panelSpacing: Dp = 300.dp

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
    ) {
        val colors = AppTheme.colors
        val coroutineScope = rememberCoroutineScope()
        // With no server there is nothing to sync against. The return comes before any remembered
        // state, so nothing is loaded and no effects start until a client is present.
        if (server == null) {
            Box(modifier = Modifier.fillMaxSize().padding(Spacing.pagePadding), contentAlignment = Alignment.Center) {
                Text("Sign in to your music server to sync.", style = Typography.body, color = colors.textMuted)
            }
            return
        }
        // Most screen state is keyed on library, so connecting a different player resets the sync
        // record, the selection, the picker lists and the dialogs instead of carrying them over.
        val config = remember(library) { mutableStateOf<RockboxSyncConfig?>(null) }
        val selection = remember(library) { mutableStateOf(RockboxSyncSelection()) }
        val artistOptions = remember(library) { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
        val albumOptions = remember(library) { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
        val playlistPairs = remember(library) { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
        val category = remember(library) { mutableStateOf(SyncCategory.ARTISTS) }
        // Unlike its neighbours this is not keyed on library, so the search text survives a player
        // change.
        val entitySearch = remember { mutableStateOf("") }
        val loadingScopes = remember(library) { mutableStateOf(false) }
        val status = remember(library) { mutableStateOf<String?>(null) }
        val dryRunGoal = remember(library) { mutableStateOf<RockboxSendState?>(null) }
        val dryRunResult = remember(library) { mutableStateOf<RockboxSyncPreview?>(null) }
        val inlineError = remember(library) { mutableStateOf<String?>(null) }

        // Reads the player's sync record, then loads the picker lists; a failed list keeps its previous value.
        LaunchedEffect(library) {
            // The player's sync record and selection are read on the IO dispatcher. Both are
            // loaded before the server lists, so the scope radios show the stored choice early.
            withContext(Dispatchers.IO) {
                config.value = library.readSyncConfig()
                selection.value = library.readSyncSelection()
            }
            // Each server list is loaded in its own runCatching. If artists fail, albums and
            // playlists still load.
            runCatching { server.listDistinctArtists() }
                .onSuccess { artists -> artistOptions.value = artists.map { it.id to it.name } }
            // The album picker only ever offers what this single call returns, so albums beyond it
            // cannot be picked.
            runCatching { server.loadAlbumList(AlbumCategory.ALPHABETICAL_BY_NAME, 500) }
                .onSuccess { albums -> albumOptions.value = albums.map { it.id to it.name } }
            runCatching { server.getPlaylists2() }
                .onSuccess { playlists -> playlistPairs.value = playlists.map { it.id to it.name } }
        }

        val pendingRestart = remember(library) { mutableStateOf<ServerIdentity.ConfigOption?>(null) }
        // This re-runs when either side of the comparison changes: the server stored on the
        // player, or the server the app is signed in to, or the allowed prefixes.
        LaunchedEffect(library, config.value?.serverURL, config.value?.serverUsername, serverUrl, username, allowedScopePrefixes) {
            // The pending option is cleared first, so a warning from an earlier comparison never
            // outlives a change that now matches.
            pendingRestart.value = null
            // With no sync record on the player there is nothing to compare, and no warning is
            // shown.
            val existing = config.value ?: return@LaunchedEffect
            // A null reason means the player matches the current server, and the resolver is not
            // called.
            RockboxSyncHelper.mismatchReason(existing, serverUrl, username, allowedScopePrefixes) ?: return@LaunchedEffect
            pendingRestart.value = ServerIdentity.Resolver.instance().resolve(library, server, serverUrl, username)
        }

        val playlistStatus = sink.status().collectAsState()
        // This is keyed on the path rather than the whole status. Each new path raises the dialog
        // once, and closing it stays closed until the path changes.
        LaunchedEffect(playlistStatus.value?.error) {
            playlistStatus.value?.error?.let { inlineError.value = it }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.pagePadding),
            verticalArrangement = Arrangement.spacedBy(Spacing.gapMedium),
        ) {
            // The summary card and the replace warning are only shown when a sync record was read
            // from the player.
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
                // A warning appears only when buildReplaceWarning returns text. The resolved
                // restart option from the effect above feeds into that text.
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

            // Choosing the entire library hides the pickers. Any stored IDs stay in the selection.
            if (selection.value.entireLibrary) {
                Text("Includes all your server playlists.", style = Typography.caption, color = colors.textSecondary)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.gapSmall), verticalAlignment = Alignment.Top) {
                    SyncCategory.entries.forEach { option ->
                        val chosen = option == category.value
                        Text(
                            option.label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (chosen) colors.surfaceSelected else colors.surface)
                                .cursorClickable {
                                    // The search is cleared on a category switch, so a query typed
                                    // for artists does not silently filter albums or playlists.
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
                    query = entitySearch.value,
                    onQueryChanged = { entitySearch.value = it },
                    label = "Search",
                    modifier = Modifier.fillMaxWidth(),
                )
                // The shown items and the selected IDs are both picked by the same category. The
                // tick marks therefore always refer to the list on screen.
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
                rockboxScopePickList(
                    shown = shown,
                    selected = selectedIds,
                    onToggle = { entityId -> toggleItem(selection, category, coroutineScope, library, entityId) },
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(
                    checked = selection.value.removeOutOfScope,
                    onCheckedChange = { setRemoveOutOfScope(selection, coroutineScope, library, it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.accent),
                )
                Box(modifier = Modifier.size(Spacing.gapSmall))
                Text("Remove items no longer selected from the iPod", style = Typography.body, color = colors.textPrimary)
            }
            // Removal is switched on but the player has no sync record. Deletion still goes
            // through the confirmation dialog below.
            if (selection.value.removeOutOfScope && config.value == null) {
                Text("RenleVo has no sync record on this player. Nothing is deleted without a second confirmation.", style = Typography.caption, color = colors.warning)
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                val label = if (loadingScopes.value) "Preparing\u2026" else "Sync"
                val enabled = !loadingScopes.value && playlistStatus.value?.isActive != true
                primaryButton(
                    label = label,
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

            // Import progress lives in a ServerInfo remembered per player, so progress from one
            // player is not shown for another.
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
                        label = "Sync Playlists (Copy to Navidrome)",
                        onClick = { importPlayerPlaylists(coroutineScope, serverInfo, library, server) },
                        enabled = !serverInfo.isDryRun,
                    )
                }
                // Progress is null until an import starts. While running it shows counts such as
                // "3/10". The per-playlist detail lines only appear once the import has finished.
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

        // The preview dialog sits outside the scrolling column, so it is drawn over the whole
        // panel. Dismissing it clears the preview without syncing.
        dryRunResult.value?.let { result ->
            val summary = result.summary
            // Any pending removal gets its own dialog, which spells out the delete count and
            // confirms through confirmDeleteAndSync. A preview with no removals goes to
            // confirmSync instead.
            if (summary.removeCount > 0) {
                MessageDialog(
                    title = "Delete ${summary.removeCount} tracks from this player?",
                    message = buildString {
                        append("${summary.removeCount} tracks on this player are no longer in your ")
                        append("selected scope and will be DELETED from it.\n\n")
                        append("Only tracks RenleVo put there are removed. Anything else on ")
                        append("the device is left alone.\n\n")
                        append("Also: +${summary.addCount} added, ~${summary.reEncodeCount} re-encoded, ")
                        append("${summary.skipCount} unchanged.")
                    },
                    primaryLabel = "Delete and Sync",
                    onPrimary = {
                        confirmDeleteAndSync(result, server, coroutineScope, dryRunResult, library, inlineError, onSent, sink, serverUrl, username, password, settings, selection, dryRunGoal)
                    },
                    onDismiss = { dryRunResult.value = null },
                )
            } else {
                MessageDialog(
                    title = "Sync",
                    message = buildString {
                        append("+${summary.addCount} add, ~${summary.reEncodeCount} re-encode, ")
                        append("-${summary.removeCount} remove, ${summary.skipCount} unchanged.")
                        // An incomplete preview is still offered for syncing. The message tells
                        // the user that removals are skipped for this run.
                        if (!result.scopeComplete) {
                            append("\n\nSome library data could not be loaded, so removals are skipped this sync.")
                        }
                    },
                    primaryLabel = "Sync",
                    onPrimary = {
                        confirmSync(result, server, coroutineScope, dryRunResult, library, inlineError, onSent, sink, serverUrl, username, password, settings, selection, dryRunGoal)
                    },
                    onDismiss = { dryRunResult.value = null },
                )
            }
        }
        // Both buttons clear the error. The next error from the sink path or a sync action raises
        // the dialog again.
        inlineError.value?.let { error ->
            MessageDialog(
                title = "Sync",
                message = error,
                primaryLabel = "Close",
                onPrimary = { inlineError.value = null },
                onDismiss = { inlineError.value = null },
            )
        }
    }

}
