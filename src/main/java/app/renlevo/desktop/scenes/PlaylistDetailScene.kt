/*
 * Shows one playlist and lets its owner change it. The playlist is read by id into local state,
 * and a reload counter read it again. The songs are turned into sorted, filtered entries that
 * remember each song's place in the playlist, and the lazy list draws those entries. Every server
 * change goes through `change`, which counts up `reload` on success and fills `error` on failure.
 * `error` then chooses between a full error state and a banner. In reorder mode each row gets a
 * drag handle, and a drop calls `move`, which rewrites the local list before the server's copy is
 * replaced.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.renlevo.android.api.FavoriteRules
import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.DeletePlaylistCoroutine
import app.renlevo.desktop.PlaylistEditor
import app.renlevo.desktop.PlaylistUpdateCoroutine2
import app.renlevo.desktop.ReplaceTracksLambda
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.TogglePlaylistUpdate
import app.renlevo.desktop.Typography
import kotlinx.coroutines.launch

/** The orders of a playlist's songs (the `playlistTrackSort` setting holds the name). */
internal enum class PlaylistTrackSort(val label: String) {
    /**
     * Only PLAYLIST keeps the server's order, and it is the only order in which songs can be
     * dragged (see `canReorder`).
     */
    PLAYLIST("Playlist order"),
    TITLE("Title"),
    ARTIST("Artist"),
    ALBUM("Album");

    companion object {
        /**
         * Matches on the constant's name, so renaming a constant makes stored settings fall back
         * to PLAYLIST, as a null or unknown key does.
         */
        fun of(key: String?): PlaylistTrackSort = entries.firstOrNull { it.name == key } ?: PLAYLIST
    }
}

/**
 * The songs of a playlist, each with its position in the playlist (what removing needs), in
 * [sort] order and filtered by [query].
 */
internal fun playlistEntries(tracks: List<Track>, sort: PlaylistTrackSort, query: String): List<IndexedValue<Track>> {
    // `withIndex` runs before the filter, so each entry keeps its position in the full playlist
    // even after filtering and sorting. Removing songs relies on those positions.
    val entries = tracks.withIndex().filter { matchesAny(query, it.value.title, it.value.artist, it.value.album) }
    return when (sort) {
        PlaylistTrackSort.PLAYLIST -> entries
        // `sortedBy` is stable, so songs with equal titles keep their playlist order.
        PlaylistTrackSort.TITLE -> entries.sortedBy { it.value.title.lowercase() }
        // A missing artist or album counts as an empty string, so those songs sort first. Album
        // breaks ties between songs by the same artist.
        PlaylistTrackSort.ARTIST -> entries.sortedWith(compareBy({ (it.value.artist ?: "").lowercase() }, { (it.value.album ?: "").lowercase() }))
        // Within an album, songs go by track number. A missing number counts as 0, so those songs
        // lead their album.
        PlaylistTrackSort.ALBUM -> entries.sortedWith(compareBy({ (it.value.album ?: "").lowercase() }, { it.value.trackNumber ?: 0 }))
    }
}

/** "1 h 12 min", "42 min", "45 s". */
internal fun formatPlaylistDuration(seconds: Int): String {
    // Under a minute the exact seconds are shown, e.g. 45 gives "45 s".
    if (seconds < 60) return "$seconds s"
    // Rounds to the nearest minute: 89 s gives 119 / 60 = 1 min and 90 s gives 2 min. 3570 s
    // rounds up to 60 and prints as "1 h 0 min".
    val minutes = (seconds + 30) / 60
    // For example 4320 s is 72 minutes, which prints as "1 h 12 min".
    return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
}

/**
 * A playlist's page: its cover, name, comment and facts, Play and Shuffle, and its songs (sorted
 * and filtered, with the multi-selection). The user's own playlists can be edited (name, comment,
 * public), pinned, deleted, and have songs taken out or, in playlist order, dragged to another place.
 */
@Composable
fun PlaylistDetailScene(
    model: AppState,
    playlistId: String,
    onBack: () -> Unit,
) {
    val actions = model.libraryActions
    val scope = rememberCoroutineScope()
    val listed by model.serverSession.playlists.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    val config by model.serverConfig.collectAsState()
    val pending by model.syncQueue.pendingFavorites.collectAsState()
    val changes by actions.starred.collectAsState()
    val playerState by model.playback.playbackState.collectAsState()
    // Starts from the already listed playlists, so the header can show before the load finishes.
    // It is keyed only by `playlistId`, so later changes to `listed` do not reach it; the load
    // replaces it.
    var playlist by remember(playlistId) { mutableStateOf(listed.firstOrNull { it.id == playlistId }) }
    // Null means the songs are not loaded yet, which is how loading is told apart from an empty
    // playlist.
    var tracks by remember(playlistId) { mutableStateOf<List<Track>?>(null) }
    var error by remember(playlistId) { mutableStateOf<String?>(null) }
    // Counting this up restarts the loading effect, so retry buttons and successful changes all
    // read the playlist again.
    var reload by remember(playlistId) { mutableStateOf(0) }
    var query by remember(playlistId) { mutableStateOf("") }
    var editing by remember(playlistId) { mutableStateOf(false) }
    var deleting by remember(playlistId) { mutableStateOf(false) }
    var reordering by remember(playlistId) { mutableStateOf(false) }
    // These three drag states are not keyed by `playlistId`, unlike the rest. They are handed to
    // DragHandler together with `move`.
    val dragIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffset = remember { mutableStateOf(0f) }
    val rowHeight = remember { mutableStateOf(0) }
    // Holds track ids, so selecting a song selects every copy of it in the playlist.
    val selection = remember(playlistId) { SelectionState<String>() }

    // Runs again when the id or `reload` changes. A failure keeps the songs already loaded, so the
    // error shows as a banner over the old list.
    LaunchedEffect(playlistId, reload) {
        runCatching { model.loadPlaylist(playlistId) }
            .onSuccess { read ->
                playlist = read.playlist
                tracks = read.tracks
                error = null
            }
            .onFailure { error = it.message ?: "Could not load the playlist." }
    }
    // Runs a suspending server change in the screen's scope. On success it counts up `reload` so
    // the playlist is read back from the server; on failure it only sets `error`.
    val change: (suspend () -> Unit) -> Unit = { action ->
        scope.launch {
            runCatching { action() }.onSuccess { reload++ }.onFailure { error = it.message ?: "Could not change the playlist." }
        }
    }

    // Copied to a local value so the null checks below can smart-cast it.
    val shownPlaylist = playlist
    val all = tracks.orEmpty()
    val sort = PlaylistTrackSort.of(settings.playlistTrackSort)
    val entries = remember(all, sort, query) { playlistEntries(all, sort, query) }
    // Each song's row number in `shown` equals its row in `entries`, so play and menu actions can
    // start at `row`.
    val shown = entries.map { it.value }
    // Editing needs a loaded playlist and PlaylistEditor's approval for the signed-in username.
    val editable = shownPlaylist != null && PlaylistEditor.editable(shownPlaylist, config?.username)
    val pinned = playlistId in settings.pinnedPlaylistIds
    // Songs are moved in playlist order with none filtered out, so a row's place is its song's.
    val canReorder = editable && sort == PlaylistTrackSort.PLAYLIST && query.isBlank()
    // With `canReorder`, row numbers are playlist positions. For [A, B, C, D], move(0, 2) removes
    // A, giving [B, C, D], then inserts it at 2, giving [B, C, A, D]. The local list changes first
    // so the list redraws at once. If the server call fails, only `error` is set and the moved
    // order stays until a reload.
    val move: (Int, Int) -> Unit = { from, to ->
        val moved = all.toMutableList().apply { add(to, removeAt(from)) }
        tracks = moved
        change { ReplaceTracksLambda(model, playlistId, moved)(scope) }
    }

    // The list takes all the height the selection bar below it leaves.
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            val listState = rememberLazyListState()
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = Spacing.lg, vertical = Spacing.md),
            ) {
                item { BackButton(onBack) }
                if (shownPlaylist != null) item {
                    PlaylistHeader(model, shownPlaylist, all, pinned, editable,
                        onEdit = { editing = true },
                        onPin = { scope.launch { TogglePlaylistUpdate(model, shownPlaylist).runSuspending(this) } },
                        onDelete = { deleting = true },
                    )
                }
                // The empty weighted Box pushes the reorder button, sort chip and filter to the
                // right.
                item {
                    Row(Modifier.fillMaxWidth().padding(vertical = Spacing.small), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                        Box(Modifier.weight(1f))
                        // `reordering` is not reset when `canReorder` becomes false. Rows fall
                        // back to plain ones at the early return below.
                        if (canReorder) ActionButton(Icons.Filled.DragIndicator, if (reordering) "Done" else "Reorder", { reordering = !reordering })
                        // The chosen order is saved in settings, and `sort` is read back from
                        // there on the next composition.
                        PopupChip(sort.label, PlaylistTrackSort.entries, { it.label }) { choice ->
                            model.settingsStore.update { it.copy(playlistTrackSort = choice.name) }
                        }
                        FilterField(query, { query = it }, "Filter songs…")
                    }
                }
                val message = error
                // At most one of these items shows, in this order: an error with nothing loaded,
                // an error over loaded songs, loading, an empty playlist, no matches.
                when {
                    message != null && tracks == null -> item { ErrorState(message, { reload++ }) }
                    message != null -> item { ErrorBanner(message, { reload++ }) }
                    tracks == null -> item { LoadingIndicator(fillMaxSize = false) }
                    all.isEmpty() -> item(content = PlaylistDetailSceneSingletons.lambdaPlaylistEmpty)
                    shown.isEmpty() -> item { EmptyState("No matches", "No song in this playlist matches “$query”.") }
                }
                // The key is the playlist position, which is unique even when a song appears twice
                // and stays stable across sorting and filtering.
                itemsIndexed(entries, key = { _, entry -> entry.index }) { row, entry ->
                    val track = entry.value
                    // A change made in this session wins. Otherwise the latest queued SONG
                    // favorite for this id is resolved against the server's flag.
                    val starred = changes[track.id] ?: FavoriteRules.resolveBasic(pending.lastOrNull { it.kind == FavoriteKind.SONG && it.itemId == track.id }?.starred, track.isStarred)
                    // Taking out acts on the selected rows when this one is among them.
                    val remove = if (editable) {
                        {
                            // Only visible entries are checked, so selected songs hidden by the
                            // filter stay in the playlist.
                            val indexes = if (selection.isSelected(track.id)) entries.filter { selection.isSelected(it.value.id) }.map { it.index }
                            else listOf(entry.index)
                            // The selection is cleared before the removal, because the reload that
                            // follows changes positions.
                            selection.select(emptySet())
                            change { model.removeFromPlaylist(playlistId, indexes) }
                        }
                    } else null
                    val trackRow = @Composable {
                        TrackListRow(
                            track = track,
                            isCurrent = playerState.track?.id == track.id,
                            selection = selection,
                            onClick = { actions.play(shown, row) },
                            menuItems = { t, _ -> collectionTrackMenu(model, t, shown, row, selection, remove) },
                            coverArt = songCover(model),
                            index = row,
                            tracks = shown,
                            isPlaying = playerState.track?.id == track.id && playerState.isPlaying,
                            isFavorite = starred,
                            onFavoriteClick = { actions.setFavorite(track, !starred) },
                        )
                    }
                    // Outside reorder mode, or when dragging is not allowed, the plain row is
                    // used.
                    if (!reordering || !canReorder) return@itemsIndexed trackRow()
                    // The dragged row follows the pointer; dropped, it moves by whole rows.
                    val dragged = dragIndex.value == row
                    // `zIndex` raises the dragged row above its neighbours, and `graphicsLayer`
                    // moves it without a new layout. Every row writes its height to the shared
                    // `rowHeight`.
                    Row(
                        Modifier.onSizeChanged { rowHeight.value = it.height }.zIndex(if (dragged) 1f else 0f)
                            .graphicsLayer { translationY = if (dragged) dragOffset.value else 0f },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `pointerInput` is keyed by `row` and `all`, so the gesture handler
                        // restarts when the row's place or the songs change.
                        Icon(
                            Icons.Filled.DragIndicator, "Drag to move",
                            Modifier.size(20.dp).pointerInput(row, all, DragHandler(row, dragIndex, dragOffset, all, move, rowHeight)),
                            AppTheme.colors.textSecondary,
                        )
                        Box(Modifier.weight(1f)) { trackRow() }
                    }
                }
            }
            ScrollableContainer(listState, Modifier.align(Alignment.CenterEnd))
        }
        // The selection bar works on `shown`, the visible songs.
        CollectionSelectionBar(model, selection, shown)
    }

    // The dialog closes first, and the update then goes through `change` so the page reloads on
    // success.
    if (editing && shownPlaylist != null) {
        PlaylistDetailsPrompt(
            title = "Edit Playlist",
            subtitle = "Save",
            defaultName = shownPlaylist.name,
            defaultDescription = shownPlaylist.comment.orEmpty(),
            defaultFlag = shownPlaylist.isPublic == true,
            onSubmit = { name, comment, public ->
                editing = false
                change { PlaylistUpdateCoroutine2(model, shownPlaylist, name, comment, public).runSuspend(scope) }
            },
            onCancel = { editing = false },
        )
    }
    // This dialog shows only for a loaded playlist.
    if (deleting && shownPlaylist != null) {
        ConfirmDialog(
            title = "Delete “${shownPlaylist.name}”?",
            message = "The playlist is removed from the server. The songs in it stay in your library.",
            confirmLabel = "Delete",
            onConfirm = {
                deleting = false
                scope.launch {
                    // This does not use `change`, because reading back a deleted playlist would
                    // fail. Success leaves the page instead.
                    runCatching { DeletePlaylistCoroutine(model, shownPlaylist).runSuspend(this) }
                        .onSuccess { onBack() }
                        .onFailure { error = it.message ?: "Could not delete the playlist." }
                }
            },
            onDismiss = { deleting = false },
        )
    }
}

/**
 * Draws the cover, name, comment and facts line with the Play, Shuffle and more menu. The menu
 * offers edit and delete only when `editable` is true.
 */
@Composable
private fun PlaylistHeader(
    model: AppState,
    playlist: Playlist,
    tracks: List<Track>,
    pinned: Boolean,
    editable: Boolean,
    onEdit: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = Spacing.medium), horizontalArrangement = Arrangement.spacedBy(Spacing.large)) {
        val coverModifier = Modifier.size(180.dp).clip(RoundedCornerShape(Shapes.cardCornerRadius())).background(colors.surfaceVariant)
        // Without a cover URL, a placeholder built from the playlist's name fills the same 180 dp
        // square.
        val url = model.coverArtUrl(playlist.coverArtId, 400)
        if (url != null) Image(coverArtPainter(url, 400), null, coverModifier, contentScale = ContentScale.Crop)
        else PlaylistDetailSceneSingletons.lambdaPlaylistIcon(playlist.name, coverModifier)
        Column(Modifier.weight(1f).align(Alignment.Bottom), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text("PLAYLIST", style = Typography.caption, color = colors.textSecondary)
            Text(playlist.name, style = Typography.display(), color = colors.textPrimary, maxLines = 2)
            playlist.comment?.takeIf { it.isNotBlank() }?.let { Text(it, style = Typography.body, color = colors.textSecondary, maxLines = 3) }
            // Uses the loaded songs' total first. If that is 0 (nothing loaded, or no durations),
            // it uses the playlist's own duration, else 0, which is then left out of the facts.
            val seconds = tracks.sumOf { it.duration ?: 0 }.takeIf { it > 0 } ?: playlist.duration ?: 0
            // Missing parts drop out before the join, giving e.g. "owner · 12 songs · 42 min ·
            // Public".
            Text(
                listOfNotNull(
                    playlist.owner,
                    formatSongCount(tracks.size.takeIf { it > 0 } ?: playlist.songCount ?: 0),
                    seconds.takeIf { it > 0 }?.let(::formatPlaylistDuration),
                    if (playlist.isPublic == true) "Public" else "Private",
                ).joinToString(" · "),
                style = Typography.caption,
                color = colors.textSecondary,
            )
            Row(Modifier.padding(top = Spacing.small), horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.CenterVertically) {
                // Play and Shuffle stay disabled until songs are loaded, and also for an empty
                // playlist.
                ActionButton(Icons.Filled.PlayArrow, "Play", { if (tracks.isNotEmpty()) model.libraryActions.play(tracks) }, primary = true, enabled = tracks.isNotEmpty())
                ActionButton(Icons.Filled.Shuffle, "Shuffle", { if (tracks.isNotEmpty()) model.libraryActions.shuffle(tracks) }, enabled = tracks.isNotEmpty())
                MenuButton({
                    buildList {
                        if (editable) add(MenuItem.ToggleItem("Edit Details…", onClick = onEdit))
                        add(MenuItem.ToggleItem(if (pinned) "Unpin" else "Pin to Top", onClick = onPin))
                        add(MenuItem.ToggleItem("Add to Queue") { model.libraryActions.addToQueue(tracks) })
                        add(MenuItem.ToggleItem("Add to Playlist") { model.libraryActions.addToPlaylist(tracks) })
                        add(MenuItem.ToggleItem("Download") { model.downloadPlaylist(playlist.id) })
                        // The player device is read when the menu is built, not collected, so the
                        // item reflects the device at that moment.
                        if (model.rockbox.device.value != null) {
                            add(MenuItem.ToggleItem("Send to Player") { model.sendToPlayer(app.renlevo.desktop.PlaybackRequest.Playlist2(playlist.id)) })
                        }
                        if (editable) {
                            add(MenuItem.Divider)
                            add(MenuItem.ToggleItem("Delete Playlist…", onClick = onDelete))
                        }
                    }
                }) {
                    Box(
                        Modifier.clip(CircleShape).background(colors.surfaceVariant).padding(horizontal = Spacing.sm, vertical = Spacing.xs),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.MoreHoriz, "More", Modifier.size(16.dp), colors.textPrimary) }
                }
            }
        }
    }
}
