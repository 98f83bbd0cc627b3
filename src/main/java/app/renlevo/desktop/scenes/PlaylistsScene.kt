/*
 * Shows the server's playlists and this device's smart playlists as one grid of cards. The server
 * list is refreshed on entry and on retry. It is filtered by owner and query, sorted, and then
 * split by PlaylistGrouping into pinned and folder sections, which are drawn before the smart
 * playlists. The sort and the per-server owner filter live in settings. Local state drives the
 * dialogs: `creating`, `editing`, `deleting`, and `openSmart`, which replaces the whole grid with
 * a smart playlist's page.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.PlaylistFilter
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistGrouping
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Notices
import app.renlevo.desktop.PlaylistNameComparator
import app.renlevo.desktop.PlaylistSaveAction
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.SmartPlaylistJob
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.TogglePlaylistUpdate
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.DownloadManager
import kotlinx.coroutines.launch

/** The orders the Playlists screen offers (the `playlistsSort` setting holds the name). */
internal enum class PlaylistSort(val label: String) {
    /**
     * NAME is also the fallback for a missing or unknown stored key.
     */
    NAME("Name"),
    RECENTLY_UPDATED("Recently updated"),
    RECENTLY_CREATED("Recently created"),
    MOST_SONGS("Most songs");

    companion object {
        fun of(key: String?): PlaylistSort = entries.firstOrNull { it.name == key } ?: NAME
    }
}

/** [playlists] in [sort] order; names break ties. */
internal fun sortPlaylists(playlists: List<Playlist>, sort: PlaylistSort): List<Playlist> {
    // Used alone for NAME and as the tie-breaker for the other orders.
    val byName = PlaylistNameComparator()
    return when (sort) {
        PlaylistSort.NAME -> playlists.sortedWith(byName)
        // The date strings are compared as text, newest first. A playlist with neither date sorts
        // after all dated ones.
        PlaylistSort.RECENTLY_UPDATED -> playlists.sortedWith(compareByDescending<Playlist> { it.changed ?: it.created ?: "" }.then(byName))
        PlaylistSort.RECENTLY_CREATED -> playlists.sortedWith(compareByDescending<Playlist> { it.created ?: "" }.then(byName))
        // A missing song count counts as 0.
        PlaylistSort.MOST_SONGS -> playlists.sortedWith(compareByDescending<Playlist> { it.songCount ?: 0 }.then(byName))
    }
}

/** "1 song", "12 songs". */
internal fun formatSongCount(count: Int): String = if (count == 1) "1 song" else "%,d songs".format(count)

/**
 * The value stored per server in `playlistOwnerFilters`. Any other value, or none, shows
 * everyone's playlists.
 */
private const val MINE = "MINE"

/**
 * The Playlists screen: the server's playlists as cards (pinned first, then by folder when
 * playlist folders are on), sorted and filtered, and the smart playlists made here. A card opens
 * the playlist ([onOpen]); its menu plays, shuffles or pins it. New Playlist asks for the name,
 * comment and visibility; New Smart Playlist opens the rule editor, and a smart playlist opens in
 * place.
 */
@Composable
fun PlaylistsScene(model: AppState, onOpen: (Playlist) -> Unit) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val all by model.serverSession.playlists.collectAsState()
    val smart by model.smartPlaylists.playlists.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    val config by model.serverConfig.collectAsState()
    // Starts as loading only when no playlists are cached, so cached cards show at once while the
    // refresh runs.
    var loading by remember { mutableStateOf(all.isEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<SmartPlaylist?>(null) }
    var deleting by remember { mutableStateOf<SmartPlaylist?>(null) }
    var openSmart by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }

    // Runs on entry and each time a retry counts up `reload`. `error` becomes the failure's
    // message, or null on success.
    LaunchedEffect(reload) {
        loading = true
        error = runCatching { model.refreshPlaylists() }.exceptionOrNull()?.let { it.message ?: "Could not load your playlists." }
        loading = false
    }

    // The owner filter is stored under a key built from the server address and username, so each
    // account keeps its own choice.
    val serverKey = config?.let { DownloadManager.serverKeyFor(it.baseUrl, it.username) } ?: ""
    val mineOnly = settings.playlistOwnerFilters[serverKey] == MINE
    val sort = PlaylistSort.of(settings.playlistsSort)
    // Owner filter first, then the query on name and comment, then the chosen sort.
    val shown = remember(all, sort, mineOnly, query, config) {
        val owned = if (mineOnly) PlaylistFilter.forUser(all, config?.username) else all
        sortPlaylists(owned.filter { matchesAny(query, it.name, it.comment) }, sort)
    }
    // Smart playlists are filtered by name only and always sorted by name, ignoring case.
    val smartShown = remember(smart, query) { smart.filter { matchesAny(query, it.name) }.sortedBy { it.name.lowercase() } }
    val groups = remember(shown, settings.pinnedPlaylistIds, settings.playlistFolders, settings.playlistFolderSeparator) {
        PlaylistGrouping.group(shown, settings.pinnedPlaylistIds, settings.playlistFolders, settings.playlistFolderSeparator)
    }
    // Loads the playlist's songs before playing. A failure sets `error` and turns into an empty
    // list, which plays nothing.
    val play: (Playlist, Boolean) -> Unit = { playlist, shuffle ->
        scope.launch {
            val tracks = runCatching { model.loadPlaylist(playlist.id).tracks }
                .onFailure { error = it.message ?: "Could not load the playlist." }
                .getOrDefault(emptyList())
            if (tracks.isNotEmpty()) if (shuffle) model.libraryActions.shuffle(tracks) else model.libraryActions.play(tracks)
        }
    }
    val coverUrl: (String) -> String = { id -> model.coverArtUrl(id, 300).orEmpty() }

    // If the open smart playlist was deleted, this is null and the grid shows again.
    val opened = smart.firstOrNull { it.id == openSmart }
    if (opened != null) {
        SmartPlaylistPage(model, opened, all) { openSmart = null }
        // Returning here replaces the whole grid with the smart playlist's page.
        return
    }

    Box(Modifier.fillMaxSize()) {
        val gridState = rememberLazyGridState()
        LazyVerticalGrid(
            columns = GridCells.Adaptive(170.dp),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = Spacing.lg, vertical = Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            fullSpan {
                SceneHeader("Playlists") {
                    // A fresh draft goes into the same `editing` state that smart cards use, so
                    // one editor dialog serves both new and existing playlists.
                    Button("New Smart Playlist", ButtonStyle.SECONDARY, { editing.value = model.smartPlaylists.draft() })
                    Button("New Playlist", ButtonStyle.PRIMARY, { creating = true })
                }
            }
            fullSpan {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.CenterVertically) {
                    PopupChip(sort.label, PlaylistSort.entries, { it.label }) { choice ->
                        model.settingsStore.update { it.copy(playlistsSort = choice.name) }
                    }
                    // The choice is stored only under this server's key, leaving other servers'
                    // filters as they were.
                    PopupChip(if (mineOnly) "My playlists" else "All playlists", listOf(false, true), { if (it) "My playlists" else "All playlists" }) { mine ->
                        model.settingsStore.update { it.copy(playlistOwnerFilters = it.playlistOwnerFilters + (serverKey to if (mine) MINE else "ALL")) }
                    }
                    Box(Modifier.weight(1f))
                    FilterField(query, { query = it }, "Filter playlists…")
                }
            }
            val message = error
            when {
                // With nothing to show, the error fills the page; otherwise it is a banner above
                // the cards.
                message != null && all.isEmpty() -> fullSpan { ErrorState(message, { reload++ }) }
                message != null -> fullSpan { ErrorBanner(message, { reload++ }) }
            }
            // Eight placeholder cards stand in for the grid only while loading with nothing
            // cached.
            if (loading && all.isEmpty()) {
                items(8) { PlaylistsSingletons.gridItemLambda(this, it) }
            } else if (all.isEmpty() && smart.isEmpty() && message == null) {
                fullSpan {
                    EmptyState(
                        "No playlists yet",
                        "Make one with New Playlist, or let rules pick the songs with New Smart Playlist.",
                        Icons.Filled.PlaylistPlay,
                        actionLabel = "New Playlist",
                        onAction = { creating = true },
                    )
                }
            } else if (shown.isEmpty() && smartShown.isEmpty()) {
                fullSpan { EmptyState("No matches", "No playlist is named like “$query”.") }
            }
            // Each group gets an optional heading and then its cards.
            groups.forEach { group ->
                // The section without a folder needs no heading when it is the only one.
                if (group.title != null || groups.size > 1 || smartShown.isNotEmpty()) {
                    fullSpan { SceneSectionHeader(group.title ?: "Playlists") }
                }
                // One content builder per group supplies play, shuffle, pin and open for each card
                // by index.
                val content = PlaylistItemContent(
                    group.playlists,
                    settings.pinnedPlaylistIds.toSet(),
                    settings.playlistFolders,
                    settings.playlistFolderSeparator,
                    { play(it, false) },
                    { play(it, true) },
                    { scope.launch { TogglePlaylistUpdate(model, it).runSuspending(this) } },
                    colors,
                    onOpen,
                    coverUrl,
                )
                // Keys use "pl:" and "smart:" prefixes, so a server playlist and a smart playlist
                // with equal ids do not clash.
                items(group.playlists.size, key = { "pl:" + group.playlists[it].id }) { content(this, it) }
            }
            if (smartShown.isNotEmpty()) {
                fullSpan { SceneSectionHeader("Smart Playlists") }
                // The cards get the `editing` state, so opening the editor writes straight into
                // it.
                val content = PlaylistGridItems(smartShown, { deleting = it }, editing) { openSmart = it.id }
                items(smartShown.size, key = { "smart:" + smartShown[it].id }) { content.itemContent(this, it) }
            }
        }
        ScrollableContainer(gridState, Modifier.align(Alignment.CenterEnd))

        if (creating) {
            PlaylistDetailsPrompt(
                title = "New Playlist",
                subtitle = "Create",
                onSubmit = { name, comment, public ->
                    creating = false
                    scope.launch {
                        // The playlist is created with no songs. A failure is shown through
                        // `error`.
                        runCatching { PlaylistSaveAction(model, name, emptyList(), comment, public)(this) }
                            .onFailure { error = it.message ?: "Could not create the playlist." }
                    }
                },
                onCancel = { creating = false },
            )
        }
        // `manualChoices` lists the server playlists by name as id and name pairs for the rule
        // editor.
        editing.value?.let { draft ->
            SmartPlaylistEditorPrompt(
                playlist = draft,
                manualChoices = sortPlaylists(all, PlaylistSort.NAME).map { it.id to it.name },
                onSave = {
                    model.smartPlaylists.save(it)
                    editing.value = null
                },
                onDismiss = { editing.value = null },
            )
        }
        // Deleting removes only the local smart playlist.
        deleting?.let { target ->
            ConfirmDialog(
                title = "Delete “${target.name}”?",
                message = "The smart playlist and its rules are removed from this device. No song is deleted.",
                confirmLabel = "Delete",
                onConfirm = {
                    model.smartPlaylists.delete(target.id)
                    deleting = null
                },
                onDismiss = { deleting = null },
            )
        }
    }
}

/**
 * A smart playlist opened from the grid: the library is scanned page by page (within the selected
 * music folders), the rules picked the songs; its menu edits the rules, saves the songs as a
 * server playlist, or draws new random ones.
 */
@Composable
private fun SmartPlaylistPage(model: AppState, playlist: SmartPlaylist, serverPlaylists: List<Playlist>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val state by model.playback.playbackState.collectAsState()
    val client = model.client
    // The selected folders are read once here, not collected, so a change applies when the page is
    // composed again.
    val folders = model.settingsStore.current.selectedLibraryIds
    SmartPlaylistDetailScene(
        playlist = playlist,
        source = TrackSource { offset, size ->
            val api = client ?: throw java.io.IOException("No server is signed in.")
            // An empty search walks the whole library: `size` songs from `offset`, limited to the
            // selected folders.
            api.search("", 0, 0, size, songOffset = offset, folderIds = folders).tracks
        },
        matchLookup = { ids -> ids.associateWith { id -> model.loadPlaylist(id).tracks.map(Track::id).toSet() } },
        cacheKey = "${model.serverConfig.value?.baseUrl}|${folders.joinToString(",")}",
        onPlay = { tracks, index -> model.libraryActions.play(tracks, index) },
        onPlayAll = { model.libraryActions.play(it) },
        onShuffle = { model.libraryActions.shuffle(it) },
        onSaveSnapshot = { smart, tracks ->
            scope.launch {
                // Either outcome becomes a popup, success with the snapshot's song count and
                // failure with the error message.
                val notice = runCatching { SmartPlaylistJob(model::saveSmartSnapshot, smart, tracks).runWith(this) }
                    .fold({ Notices.Popup("Snapshot saved", "“${smart.name}” is on the server with ${formatSongCount(tracks.size)}.") }) {
                        Notices.Popup("Could not save “${smart.name}”", it.message.orEmpty())
                    }
                Notices.Popup.show(notice)
            }
        },
        onEditRules = { model.smartPlaylists.save(it) },
        serverPlaylists = sortPlaylists(serverPlaylists, PlaylistSort.NAME).map { it.id to it.name },
        onBack = onBack,
        currentTrackId = state.track?.id,
        menuItems = { track, _ -> model.libraryActions.trackMenu(track, listOf(track), 0) },
        coverArt = songCover(model),
    )
}

/** A smart playlist in the grid: its cover (the rules glyph on the accent), name, SMART badge and rules. */
@Composable
internal fun SmartPlaylistCard(playlist: SmartPlaylist, onClick: () -> Unit) {
    // The cover is the accent gradient with the rules glyph centred.
    val colors = AppTheme.colors
    HoverLiftCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick,
        mediaModifier = Modifier.fillMaxWidth().aspectRatio(1f),
        background = colors.surfaceVariant,
        content = {
            BoxWithConstraints(
                Modifier.fillMaxSize().background(Brush.linearGradient(listOf(colors.accentStart, colors.accentEnd))),
                contentAlignment = Alignment.Center,
            ) { PlaylistsSingletons.autoFixHighLambda(this) }
        },
        footer = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                Text(
                    playlist.name,
                    style = Typography.itemTitle,
                    color = colors.titleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The badge sits next to the name, and the name's weight without fill lets a short
                // name stay short.
                SmartBadge()
            }
            Text(summarize(playlist), style = Typography.itemSubtitle, color = colors.subtitleColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
    )
}

/** A card-sized grey block standing in for a playlist while the list loads. */
@Composable
internal fun GridPlaceholderItem() {
    // The two shorter bars, 70% and 40% wide, stand for the title and subtitle of a real card.
    val colors = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.gap)) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(Shapes.cardCornerRadius())).background(colors.surfaceVariant))
        Box(Modifier.fillMaxWidth(0.7f).height(12.dp).clip(RoundedCornerShape(4.dp)).background(colors.surfaceVariant))
        Box(Modifier.fillMaxWidth(0.4f).height(10.dp).clip(RoundedCornerShape(4.dp)).background(colors.surfaceVariant))
    }
}

/** A grid item spanning the whole row: headings, states and banners. */
internal fun LazyGridScope.fullSpan(content: @Composable () -> Unit) {
    // `maxLineSpan` spans every column however many the adaptive grid chooses.
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}
