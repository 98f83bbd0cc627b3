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
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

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
 * The context menu of [track]'s row at [index] of [tracks]: the whole selection's menu when the row
 * is part of a multi-selection, otherwise the song's own ([LibraryActions.trackMenu]); with
 * [onRemoveFromPlaylist], "Remove from Playlist" as well.
 */
fun collectionTrackMenu(
    model: AppState,
    track: Track,
    tracks: List<Track>,
    index: Int,
    selection: SelectionState<String>,
    onRemoveFromPlaylist: (() -> Unit)? = null,
): List<MenuItem> {
    val actions = model.libraryActions
    val chosen = tracks.filter { selection.isSelected(it.id) }
    if (!selection.isSelected(track.id) || chosen.size < 2) return actions.trackMenu(track, tracks, index, onRemoveFromPlaylist = onRemoveFromPlaylist)
    val remove = onRemoveFromPlaylist?.let { listOf(MenuItem.Divider, MenuItem.ToggleItem("Remove from Playlist", onClick = it)) }.orEmpty()
    return actions.selectionMenu(chosen) + remove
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
