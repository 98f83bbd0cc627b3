/*
 * Shows the Downloads destination and the offline Home, both built from the download records and
 * downloaded playlists that AppState publishes as flows. DownloadsPage reads model.downloadsView
 * and draws one of three views: the collections grid grouped by the downloadsGrouping setting, one
 * collection's songs, or the downloads in progress. Moving between those views is done by writing
 * a new value to model.downloadsView, which the page collects and redraws from. The records are
 * turned into Track values once per new list and handed down, and each removal waits for a confirm
 * prompt held in local state before it runs in a coroutine from the composable's scope.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.model.Album
import app.renlevo.android.model.LibraryAggregator
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.FetchByStringIdCoroutine
import app.renlevo.desktop.RemoveTrackLambda
import app.renlevo.desktop.SaveTracksJob
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.SidebarItem
import app.renlevo.desktop.TrackIdBatchCoroutine
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.artwork.BitmapLoader
import app.renlevo.desktop.data.DownloadRecord
import app.renlevo.desktop.data.toTrack
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import kotlinx.coroutines.launch

// The Downloads destination and the offline Home, drawn from the downloads of the server signed in to.

/** Where the Downloads page is. */
sealed interface DownloadsView {
    /** The downloaded albums, artists or playlists (by the `downloadsGrouping` setting). */
    data object Collections : DownloadsView

    /** One downloaded album, artist or playlist: its songs by id, in order; [name] names a playlist. */
    data class Collection(val mode: SelectionResult, val trackIds: List<String>, val name: String? = null) : DownloadsView

    /** The downloads in progress, the queue and the history. */
    data object Progress : DownloadsView
}

/** The groupings of the Downloads page, by their `downloadsGrouping` keys. */
private val groupings = listOf("BY_ALBUM" to "Albums", "BY_ARTIST" to "Artists", "BY_PLAYLIST" to "Playlists")

/** The Downloads destination: the downloaded collections, one of them, or the downloads in progress. */
@Composable
fun DownloadsPage(model: AppState) {
    // Collecting the view and the records as state makes the page recompose whenever either flow
    // emits.
    val view by model.downloadsView.collectAsState()
    val records by model.downloadedRecords.collectAsState()
    // Keyed on records, so the mapping to Track reruns only when a new record list arrives; every
    // view below works from these tracks.
    val tracks = remember(records) { records.map(::toTrack) }
    // The delegated state can't be smart cast, so the local copy lets the is-check narrow it to
    // Collection with its mode and ids.
    when (val shown = view) {
        DownloadsView.Collections -> DownloadedCollections(model, records, tracks)
        is DownloadsView.Collection -> DownloadedCollectionPage(model, shown, tracks)
        DownloadsView.Progress -> DownloadsInProgress(model)
    }
}

@Composable
private fun DownloadedCollections(model: AppState, records: List<DownloadRecord>, tracks: List<Track>) {
    // The colours are read once here and passed by value to the banner below.
    val colors = AppTheme.colors
    val settings by model.settingsStore.settings.collectAsState()
    val progress by model.downloads().progressFlow.collectAsState()
    val playlists by model.downloadedPlaylists.collectAsState()
    val actions = model.libraryActions
    val artwork = downloadCover(model)
    // An unknown or unset grouping key falls back to the first entry, so a setting of "BY_GENRE"
    // shows the Albums grouping.
    val grouping = groupings.firstOrNull { it.first == settings.downloadsGrouping } ?: groupings.first()
    // The songs a "Remove Download" asks about, with what to call them.
    var removing by remember { mutableStateOf<Pair<String, List<Track>>?>(null) }
    // Removals launched from this scope are cancelled if the page leaves the composition before
    // they finish.
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = Spacing.large)) {
            SceneHeader("Downloads") {
                // The chosen key is written into the settings; the settings flow then emits and
                // the page recomposes with the new grouping.
                PopupChip(grouping.second, groupings, { it.second }) { choice ->
                    model.settingsStore.update { it.copy(downloadsGrouping = choice.first) }
                }
                // Switching views is just a write to downloadsView; no other state is reset.
                Button("In Progress", ButtonStyle.SECONDARY, { model.downloadsView.value = DownloadsView.Progress })
                // The button is disabled while model.client is null, since there is nothing to
                // fetch from.
                primaryButton("Download Everything", model::downloadEverything, enabled = model.client != null)
            }
            // The banner shows only while a download is running (progress non-null); pressing
            // anywhere on it opens the Progress view.
            progress?.let { running ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Shapes.medium)).background(colors.surface)
                        .onPress { model.downloadsView.value = DownloadsView.Progress }.padding(Spacing.medium),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    // The weight lets a long title ellipsize while "Show" keeps its full width at
                    // the end of the row.
                    Text(
                        "Downloading ${running.title}: ${running.done} of ${running.total}",
                        style = Typography.body, color = colors.textPrimary, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    Text("Show", style = Typography.body, color = colors.accent)
                }
            }
            // With no records, the empty state replaces both the banner's siblings below and the
            // grid.
            if (records.isEmpty()) {
                // The action label is null when there is no client, so the same empty state serves
                // offline too.
                EmptyState(
                    "Nothing downloaded yet",
                    "Download songs, albums, artists or playlists from their menus, or download your whole library.",
                    Icons.Filled.ArrowCircleDown,
                    actionLabel = "Download Everything".takeIf { model.client != null },
                    onAction = model::downloadEverything,
                )
                // This leaves only the Column's lambda, so the removal prompt composed later in
                // the Box still shows.
                return@Column
            }
            // Any key other than BY_ARTIST and BY_PLAYLIST, including BY_ALBUM, lands in the album
            // branch.
            when (grouping.first) {
                "BY_ARTIST" -> DownloadedArtistGrid(
                    artists = remember(tracks) { downloadedArtists(tracks) },
                    drawTileContent = { id, modifier ->
                        if (id == null) DownloadsSceneSingletons.getMicIconLambda()("", modifier) else artwork(id, modifier)
                    },
                    onArtistClick = { artist ->
                        model.downloadsView.value = DownloadsView.Collection(SelectionResult.ARTIST, artist.tracks.map { it.key() })
                    },
                    onPlay = { refs -> actions.play(refs.map { it.track }) },
                    onShuffle = { refs -> actions.shuffle(refs.map { it.track }) },
                    // The grid asks first (a submenu with Cancel).
                    onRemoveDownload = { refs -> scope.launch { refs.forEach { FetchByStringIdCoroutine(model, it).runSuspend(this) } } },
                )
                "BY_PLAYLIST" -> {
                    // Remembered on both records and playlists, since a playlist group needs the
                    // playlist list as well as the downloaded songs.
                    val groups = remember(records, playlists) { OfflineGrouping.groupByPlaylist(records, playlists.first, playlists.second) }
                    // Playlist groups are dressed as Album values so the shared grid can draw
                    // them; songsOf resolves a group's ids against the downloaded tracks and drops
                    // ids with no downloaded song.
                    CollectionGrid(
                        items = groups.map { group -> Album(group.id, group.title, group.subtitle, coverArtId = group.coverArtId) },
                        emptyText = "Download a playlist from its menu and it shows up here.",
                        artwork = artwork,
                        songsOf = { album -> groups.first { it.id == album.id }.trackIds.mapNotNull { id -> tracks.firstOrNull { it.id == id } } },
                        onOpen = { album, songs ->
                            model.downloadsView.value = DownloadsView.Collection(SelectionResult.PLAYLIST, songs.map { it.id }, album.name)
                        },
                        onPlay = { actions.play(it) },
                        onShuffle = { actions.shuffle(it) },
                        onRemove = { album, songs -> removing = album.name to songs },
                    )
                }
                else -> {
                    // Albums are rebuilt from the tracks only when the tracks change.
                    val albums = remember(tracks) { LibraryAggregator.buildAlbums(tracks) }
                    // No empty message for albums: this branch is only reached with records
                    // present.
                    CollectionGrid(
                        items = albums,
                        emptyText = null,
                        artwork = artwork,
                        songsOf = { album -> LibraryAggregator.buildAlbumWithTracks(tracks, album.id)?.tracks.orEmpty() },
                        onOpen = { _, songs -> model.downloadsView.value = DownloadsView.Collection(SelectionResult.ALBUM, songs.map { it.id }) },
                        onPlay = { actions.play(it) },
                        onShuffle = { actions.shuffle(it) },
                        onRemove = { album, songs -> removing = album.name to songs },
                    )
                }
            }
        }
        // The prompt draws over the grid while a removal is pending; the pair carries the name
        // shown and the songs to delete.
        removing?.let { (name, songs) ->
            RemoveDownloadPrompt(name, songs.size, onDismiss = { removing = null }) {
                // Clearing first closes the dialog at once, before the deletion coroutine has run.
                removing = null
                scope.launch { TrackIdBatchCoroutine(songs, model).invoke(this) }
            }
        }
    }
}

/**
 * A grid of downloaded albums or playlists (as [Album] tiles): a click opens one, the tile's
 * buttons play or shuffle it, its context menu also removes its download.
 */
@Composable
private fun CollectionGrid(
    items: List<Album>,
    emptyText: String?,
    artwork: @Composable (String?, Modifier) -> Unit,
    songsOf: (Album) -> List<Track>,
    onOpen: (Album, List<Track>) -> Unit,
    onPlay: (List<Track>) -> Unit,
    onShuffle: (List<Track>) -> Unit,
    onRemove: (Album, List<Track>) -> Unit,
) {
    // Each grid keeps its own scroll state, so switching grouping starts the new grid from its own
    // position.
    val state = rememberLazyGridState()
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(AlbumTileMinWidth),
            state = state,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = Spacing.small, bottom = Spacing.xxl),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.large),
        ) {
            // The empty message shows only when a text is given; with an empty list and no text
            // the grid stays blank.
            if (items.isEmpty() && emptyText != null) {
                item(span = { GridItemSpan(maxLineSpan) }) { EmptyState("Nothing here yet", emptyText, Icons.AutoMirrored.Filled.QueueMusic) }
            }
            // Keying by id keeps a tile's state with its album or playlist when the list reorders.
            items(items, key = { it.id }) { item ->
                contextMenuArea(
                    items = {
                        listOf(
                            MenuItem.ToggleItem("Play") { onPlay(songsOf(item)) },
                            MenuItem.ToggleItem("Shuffle") { onShuffle(songsOf(item)) },
                            MenuItem.Divider,
                            MenuItem.ToggleItem("Remove Download") { onRemove(item, songsOf(item)) },
                        )
                    },
                ) {
                    // songsOf is called at each press or menu choice rather than once, so the
                    // songs come from the tracks as they stand at that moment.
                    libraryAlbumTile(
                        album = item,
                        onClick = { onOpen(item, songsOf(item)) },
                        renderArtwork = artwork,
                        onPlay = { onPlay(songsOf(item)) },
                        onShuffle = { onShuffle(songsOf(item)) },
                    )
                }
            }
        }
        ScrollableContainer(state)
    }
}

/** A download's cover art, or the album glyph while there is none. */
private fun downloadCover(model: AppState): @Composable (String?, Modifier) -> Unit =
    { id, modifier -> libraryCover(model, id, Icons.Filled.Album, modifier) }

/** Asks before deleting the downloaded files of [name] ([count] songs, or the one song [name]); they stay on the server. */
@Composable
private fun RemoveDownloadPrompt(name: String, count: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // A count of 1 treats name as the song itself; a count of 12 reads "The 12 songs of name will
    // be deleted…".
    ConfirmDialog(
        title = "Remove this download?",
        message = if (count == 1) {
            "$name will be deleted from this computer. It stays on your server."
        } else {
            "The $count songs of $name will be deleted from this computer. They stay on your server."
        },
        confirmLabel = "Remove Download",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

@Composable
private fun DownloadedCollectionPage(model: AppState, view: DownloadsView.Collection, tracks: List<Track>) {
    // The current track's id is passed on so the playing song can be marked in the list.
    val player by model.playback.playbackState.collectAsState()
    val actions = model.libraryActions
    // Remembered per tracks list so the lookup map isn't rebuilt on every recomposition.
    val byId = remember(tracks) { tracks.associateBy { it.id } }
    // Songs keep the order of view.trackIds and ids no longer downloaded drop out: ids a, b, c
    // with b deleted give a, c, so the page shrinks once the records update.
    val songs = view.trackIds.mapNotNull { byId[it] }
    // The one song whose removal awaits confirmation; null means no prompt.
    var removing by remember { mutableStateOf<Track?>(null) }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize()) {
        DownloadedCollectionScene(
            mode = view.mode,
            tracks = songs,
            currentTrackId = player.track?.id,
            onPlayFrom = actions::play,
            onShuffle = actions::shuffle,
            onBack = { model.downloadsView.value = DownloadsView.Collections },
            artwork = downloadCover(model),
            onPlayNext = { actions.playNext(listOf(it)) },
            onAddToQueue = { actions.addToQueue(listOf(it)) },
            onRemoveDownload = { removing = it },
            playlistName = view.name,
        )
        // The prompt is given a count of 1, so its message names the song alone.
        removing?.let { track ->
            RemoveDownloadPrompt(track.title, 1, onDismiss = { removing = null }) {
                removing = null
                // The dialog is cleared first, then the deletion runs in the page's scope.
                scope.launch { RemoveTrackLambda(model, track).invoke(this) }
            }
        }
    }
}

@Composable
private fun DownloadsInProgress(model: AppState) {
    // downloads() is read on each composition and all of its flows below are collected from that
    // one object.
    val downloads = model.downloads()
    val progress by downloads.progressFlow.collectAsState()
    val speed by downloads.speedBpsFlow.collectAsState()
    val streams by downloads.inProgressIdsFlow.collectAsState()
    val waiting by downloads.pendingTitlesFlow.collectAsState()
    val paused by downloads.pausedFlow.collectAsState()
    val upNext by downloads.batchesFlow.collectAsState()
    // The history entries are what selectedIds and the selection bar are matched against.
    val history by downloads.history.entries.collectAsState()
    // The songs of the history batch chosen, for the selection bar.
    var chosen by remember { mutableStateOf<List<Track>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // Told whether a history batch is currently chosen.
    StandsTheBarDownWhileSelecting(chosen.isNotEmpty())
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // A history batch counts as selected when its tracks list equals the chosen list, and
            // with nothing chosen no batch is; clearing the history also clears the choice so the
            // bar can't outlive its batch.
            DownloadInProgressScene(
                progress = progress,
                bytesPerSecond = speed,
                streamCount = streams.size,
                queuedCount = waiting.size,
                isPaused = paused,
                upNext = upNext,
                history = history,
                selectedIds = history.filter { chosen.isNotEmpty() && it.tracks == chosen }.mapTo(HashSet()) { it.id },
                onTogglePause = { if (paused) downloads.resume() else downloads.pause() },
                onStop = model::stopDownloads,
                onItemClick = downloads::finishBatch,
                onClearHistory = {
                    chosen = emptyList()
                    downloads.history.clear()
                },
                onSelectionChange = { songs, _ -> chosen = songs },
                onHeaderClick = { model.downloadsView.value = DownloadsView.Collections },
                renderCover = downloadCover(model),
                title = "Downloads",
                onRetry = model::retryDownload,
            )
        }
        // The bar appears only while a batch is chosen; both counts are the chosen size and
        // select-all does nothing, so the bar always reads as everything selected.
        if (chosen.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().background(AppTheme.colors.surface), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    MultiSelectActionBar(
                        selectedCount = chosen.size,
                        totalCount = chosen.size,
                        onSelectAll = {},
                        onPlay = { model.libraryActions.play(chosen) },
                        onQueue = { model.libraryActions.addToQueue(chosen) },
                        onPlaylist = { model.libraryActions.addToPlaylist(chosen) },
                        // Downloads the chosen batch's songs again; those already here are kept.
                        onDownload = { chosen.let { songs -> scope.launch { SaveTracksJob(model, songs).runSuspend() } } },
                        onRockbox = null,
                    )
                }
                // The toggle empties the choice, which hides the bar and unmarks the batch.
                Box(Modifier.padding(end = Spacing.medium)) { SelectToggleButton(selected = true, enabled = true, onClick = { chosen = emptyList() }) }
            }
        }
    }
}

/**
 * Home while the library comes from the downloads (offline mode, or browsing downloads only):
 * the downloaded albums and playlists; a card opens its page on the Downloads page.
 */
@Composable
fun OfflineHomePage(model: AppState) {
    // Offline Home reads the same records and downloaded playlists as the Downloads page.
    val records by model.downloadedRecords.collectAsState()
    val playlists by model.downloadedPlaylists.collectAsState()
    // Album groups depend only on the records; playlist groups also need the playlist pair, so
    // they are remembered on both.
    val albums = remember(records) { OfflineGrouping.groupByAlbum(records) }
    val playlistGroups = remember(records, playlists) { OfflineGrouping.groupByPlaylist(records, playlists.first, playlists.second) }
    // Maps each record's trackId to its Track so Play can resolve a group's ids, skipping any with
    // no record.
    val byId = remember(records) { records.associate { it.trackId to toTrack(it) } }
    // The cover URL falls back to the id itself when no URL can be built. A group with a
    // playlistId opens as a playlist page named by its title, any other as an album page with no
    // name; onOpenDownloads resets the view to Collections before navigating so Downloads opens on
    // its grid.
    OfflineHome(
        albums = albums,
        playlists = playlistGroups,
        titleTransform = { id -> model.coverArtUrl(id, 300) ?: id },
        artworkLoader = { url -> BitmapLoader.loadBitmap(url, 300) },
        onOpen = { group ->
            val mode = if (group.playlistId != null) SelectionResult.PLAYLIST else SelectionResult.ALBUM
            model.openDownloads(DownloadsView.Collection(mode, group.trackIds, group.title.takeIf { group.playlistId != null }))
        },
        onPlay = { group -> model.libraryActions.play(group.trackIds.mapNotNull { byId[it] }) },
        onOpenDownloads = {
            model.downloadsView.value = DownloadsView.Collections
            model.navigate(SidebarItem.DOWNLOADS)
        },
    )
}

/** What a download request couldn't do, over the whole window. */
@Composable
fun DownloadOverlays(model: AppState) {
    // The notice is a title and message pair; null shows nothing.
    val notice by model.downloadNotice.collectAsState()
    // Dismissing hands control back to the model, which clears the notice and so hides the prompt.
    notice?.let { (title, message) -> MessagePrompt(title, message, model::dismissDownloadNotice) }
}
