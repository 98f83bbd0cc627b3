package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.PlaylistEditor
import app.renlevo.desktop.PlaylistLoadTask2
import app.renlevo.desktop.PlaylistSaveAction
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A track in one of the collection pages (favourites, search, a playlist, a smart playlist): the
 * shared [LibraryTrackRow] with its context menu ([menuItems]) and the list's multi-selection:
 * Ctrl and Shift clicks change [selection] over [tracks], a plain click runs [onClick].
 */
@Composable
fun TrackListRow(
    track: Track,
    isCurrent: Boolean,
    selection: SelectionState<String>,
    onClick: () -> Unit,
    menuItems: ((Track, () -> Unit) -> List<MenuItem>)?,
    coverArt: @Composable (String, Modifier) -> Unit,
    index: Int = 0,
    tracks: List<Track> = listOf(track),
    isPlaying: Boolean = false,
    isFavorite: Boolean = false,
    onFavoriteClick: (() -> Unit)? = null,
    showAlbum: Boolean = true,
) {
    val row = @Composable {
        LibraryTrackRow(
            track = track,
            index = index,
            isPlaying = isPlaying,
            onClick = onClick,
            coverContent = { id, modifier -> coverArt(id.orEmpty(), modifier) },
            isFavorite = isFavorite,
            onFavoriteClick = onFavoriteClick,
            isCurrent = isCurrent,
            showAlbum = showAlbum,
            onSelect = { target -> selection.handleTrackSelection(target, track, tracks) },
            isSelected = selection.isSelected(track.id),
        )
    }
    if (menuItems == null) row() else contextMenuArea(items = { menuItems(track) {} }, content = row)
}

/**
 * The context menu of [track] in [tracks]: play from it, play next, queue, add to a playlist,
 * star or unstar, open its album or artist, download. While the row is part of [selection] the
 * actions cover the whole selection.
 */
fun collectionTrackMenu(
    model: AppState,
    track: Track,
    tracks: List<Track>,
    selection: SelectionState<String>,
    isFavorite: Boolean,
    onOpenAlbum: ((String) -> Unit)?,
    onOpenArtist: ((String) -> Unit)?,
    onRemoveFromPlaylist: (() -> Unit)? = null,
): List<MenuItem> {
    val picked = { t: Track -> selection.matchingTracks(t, tracks) }
    return LocalSettings.buildTrackMenu(
        track = track,
        onPlay = { model.playback.startQueue(tracks, tracks.indexOfFirst { it.id == track.id }.coerceAtLeast(0)) },
        onPlayNext = { model.playback.playNext(picked(it)) },
        onAddToQueue = { model.playback.appendToQueue(picked(it)) },
        onAddToPlaylist = { model.requestAddToPlaylist(picked(it)) },
        onRemoveFromPlaylist = onRemoveFromPlaylist,
        onShowAlbum = onOpenAlbum?.let { open -> { t: Track -> t.albumId?.let(open) } },
        onShowArtist = onOpenArtist?.let { open -> { t: Track -> t.artistId?.let(open) } },
        onDownload = { model.scope.launch { model.downloads().downloadTracks(picked(it)) } },
        onFavoriteToggle = { t ->
            picked(t).forEach { model.favorites.toggleTrack(it, !isFavorite) }
            model.scope.launch { model.favorites.send() }
        },
        isFavorite = isFavorite,
    )
}

/** The cover art [coverId] of the server, or [icon] on a quiet square while there is none. */
@Composable
fun libraryCover(model: AppState, coverId: String?, icon: ImageVector, modifier: Modifier) {
    val url = model.coverArtUrl(coverId, 300)
    if (url == null) {
        libraryArtworkFallback(icon, modifier.background(AppTheme.colors.surfaceVariant))
    } else {
        Image(coverArtPainter(url, 300), null, modifier, contentScale = ContentScale.Crop)
    }
}

/** A song's cover in a row. */
fun songCover(model: AppState): @Composable (String, Modifier) -> Unit =
    { id, modifier -> libraryCover(model, id.ifEmpty { null }, Icons.Filled.MusicNote, modifier) }

/** An artist in a grid: the round picture, the name and the album count; a click opens it. */
@Composable
fun ArtistTile(model: AppState, artist: Artist, onClick: () -> Unit) {
    val colors = AppTheme.colors
    HoverLiftCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 999.dp,
        onClick = onClick,
        mediaModifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(CircleShape),
        background = colors.surfaceVariant,
        content = { libraryCover(model, artist.coverArtId, Icons.Filled.Person, Modifier.fillMaxSize()) },
        footer = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(artist.name, style = Typography.itemTitle, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                artist.albumCount?.let { count ->
                    Text(if (count == 1) "1 album" else "$count albums", style = Typography.itemSubtitle, color = colors.textSecondary, maxLines = 1)
                }
            }
        },
    )
}

/**
 * The "Add to Playlist" flow for the songs a screen asked to add ([AppState.addToPlaylistRequest]):
 * pick one of the user's playlists (or make a new one with the songs), then, when some songs are
 * in it already, choose between adding only the new ones and adding all ([DuplicateAddPrompt]).
 * Drawn over the window.
 */
@Composable
fun AddToPlaylistHost(model: AppState) {
    val request by model.addToPlaylistRequest.collectAsState()
    val tracks = request ?: return
    val scope = rememberCoroutineScope()
    val playlists by model.serverSession.playlists.collectAsState()
    val config by model.serverConfig.collectAsState()
    val pending = remember(tracks) { mutableStateOf<Triple<Playlist, List<Track>, PlaylistSplitter.SplitResult>?>(null) }
    var naming by remember(tracks) { mutableStateOf(false) }
    var failure by remember(tracks) { mutableStateOf<String?>(null) }
    val close = { model.addToPlaylistRequest.value = null }
    val run: (suspend () -> Unit) -> Unit = { action ->
        scope.launch {
            runCatching { action() }.onSuccess { if (pending.value == null) close() }
                .onFailure { failure = it.message ?: "Could not change the playlist." }
        }
    }
    val split = pending.value
    when {
        failure != null -> MessagePrompt("Add to Playlist", failure.orEmpty()) { close() }
        split != null -> DuplicateAddPrompt(
            playlistName = split.first.name,
            split = split.third,
            onAddOnlyNew = { pending.value = null; run { model.addTracksToPlaylist(split.first.id, split.third.fresh) } },
            onAddAll = { pending.value = null; run { model.addTracksToPlaylist(split.first.id, split.third.requested) } },
            onDismiss = close,
        )
        naming -> PlaylistDetailsPrompt(
            title = "New Playlist",
            subtitle = "Create",
            onSubmit = { name, comment, public -> naming = false; run { coroutineScope { PlaylistSaveAction(model, name, tracks, comment, public)(this) } } },
            onCancel = close,
        )
        else -> PlaylistPickerPrompt(
            count = tracks.size,
            playlists = sortPlaylists(playlists.filter { PlaylistEditor.editable(it, config?.username) }, PlaylistSort.NAME),
            onPick = { playlist -> run { coroutineScope { PlaylistLoadTask2(model, playlist, tracks.map(Track::id), pending)(this) } } },
            onNew = { naming = true },
            onDismiss = close,
        )
    }
}

/** The playlist picker: "New Playlist…" and the playlists, filtered as the user types. */
@Composable
private fun PlaylistPickerPrompt(
    count: Int,
    playlists: List<Playlist>,
    onPick: (Playlist) -> Unit,
    onNew: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    var query by remember { mutableStateOf("") }
    val shown = playlists.filter { matchesAny(query, it.name) }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(380.dp).heightIn(max = 480.dp)
                .clip(RoundedCornerShape(Shapes.dialogCorner))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(Shapes.dialogCorner))
                .onPress {}
                .padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Text(if (count == 1) "Add 1 song to…" else "Add $count songs to…", style = Typography.title, color = colors.textPrimary)
            FilterField(query, { query = it }, "Find a playlist…", modifier = Modifier.fillMaxWidth())
            LazyColumn(Modifier.weight(1f, fill = false)) {
                item { PickerRow(Icons.Filled.Add, "New Playlist…", onNew) }
                items(shown, key = { it.id }) { playlist -> PickerRow(Icons.AutoMirrored.Filled.QueueMusic, playlist.name) { onPick(playlist) } }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { Button("Cancel", ButtonStyle.SECONDARY, onDismiss) }
        }
    }
}

@Composable
private fun PickerRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Shapes.small)).onPress(onClick).padding(horizontal = Spacing.small, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = colors.textSecondary)
        Text(label, style = Typography.body, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
