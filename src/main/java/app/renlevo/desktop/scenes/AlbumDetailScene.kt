package app.renlevo.desktop.scenes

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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.ClickableLine
import app.renlevo.desktop.LocalSelectionContext
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.onPress

/**
 * An album's page: Back, the cover beside the title, the artist (opens the artist), year, genre,
 * song count, length and record labels (each opens the label's albums), Play, Shuffle, the
 * favourite heart and the album's menu; then its songs, by disc when it has more than one. A
 * click on a song plays the album from it; Ctrl and Shift choose songs for [selection].
 */
@Composable
fun AlbumDetailScene(
    album: Album?,
    tracks: List<Track>,
    isLoading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    currentTrackId: String?,
    isPlaying: Boolean,
    onPlayTrackAt: (Int) -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    albumMenu: () -> List<MenuItem>,
    trackMenu: (Track, Int) -> List<MenuItem>,
    isTrackFavorite: (Track) -> Boolean,
    onToggleTrackFavorite: (Track) -> Unit,
    ratingOf: (Track) -> Int,
    isDownloaded: (Track) -> Boolean,
    onArtistClick: (String) -> Unit,
    onLabelClick: (String) -> Unit,
    selection: SelectionState<String>,
    artwork: @Composable (String?, Modifier) -> Unit,
    listState: LazyListState,
) {
    Box(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalSelectionContext provides selection) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(Spacing.screenHorizontal, Spacing.screenTop, Spacing.screenHorizontal, Spacing.screenBottom),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                item { BackButton(onBack) }
                when {
                    album == null && isLoading -> item(content = AlbumDetailSingletons.emptyLazyItem)
                    album == null && error != null -> item { ErrorState(error, onRetry) }
                    album == null -> item(content = AlbumDetailSingletons.albumNotFoundMessage)
                    else -> {
                        item {
                            AlbumHeader(album, tracks, onPlay, onShuffle, isFavorite, onToggleFavorite, albumMenu, onArtistClick, onLabelClick, artwork)
                        }
                        if (error != null) item { ErrorBanner(error, onRetry) }
                        val discs = tracks.groupBy { it.discNumber ?: 1 }
                        tracks.forEachIndexed { index, track ->
                            // A disc heading before the first song of each disc, when there are several.
                            if (discs.size > 1 && (index == 0 || (tracks[index - 1].discNumber ?: 1) != (track.discNumber ?: 1))) {
                                item(key = "disc-${track.discNumber ?: 1}") { SceneSectionHeader("Disc ${track.discNumber ?: 1}") }
                            }
                            item(key = track.id) {
                                contextMenuArea(items = { trackMenu(track, index) }) {
                                    LibraryTrackRow(
                                        track = track,
                                        index = index,
                                        isPlaying = track.id == currentTrackId,
                                        // A plain click plays from the song and makes it the anchor of a later Shift click.
                                        onClick = { selection.update(selection.current.copy(lastClicked = index)); onPlayTrackAt(index) },
                                        isEqualizerActive = isPlaying,
                                        // The artist line shows only for songs by someone else than the album's artist.
                                        showArtist = track.artist != null && track.artist != album.artist,
                                        isFavorite = isTrackFavorite(track),
                                        onFavoriteClick = { onToggleTrackFavorite(track) },
                                        rating = ratingOf(track),
                                        isDownloaded = isDownloaded(track),
                                        onArtistClick = { t -> t.artistId?.let(onArtistClick) },
                                        onCreditClick = onArtistClick,
                                        groupTracks = if (selection.isSelected(track.id)) tracks.filter { selection.isSelected(it.id) } else null,
                                        onSelect = { target -> selection.handleTrackSelection(target, track, tracks) },
                                    )
                                }
                            }
                        }
                        item(content = AlbumDetailSingletons.heightSpacerItem)
                    }
                }
            }
        }
        ScrollableContainer(listState)
    }
}

@Composable
private fun AlbumHeader(
    album: Album,
    tracks: List<Track>,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    albumMenu: () -> List<MenuItem>,
    onArtistClick: (String) -> Unit,
    onLabelClick: (String) -> Unit,
    artwork: @Composable (String?, Modifier) -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = Spacing.small, bottom = Spacing.large),
        horizontalArrangement = Arrangement.spacedBy(Spacing.large),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(Modifier.size(200.dp).clip(RoundedCornerShape(Shapes.medium))) {
            artwork(album.coverArtId, Modifier.fillMaxSize())
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(
                (album.releaseTypes.firstOrNull() ?: "Album").replaceFirstChar { it.uppercase() },
                style = Typography.sectionLabel(),
                color = colors.textTertiary,
            )
            Text(album.name, style = Typography.display(), color = colors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val artistId = album.artistId
            album.artist?.let { artist ->
                if (artistId != null) {
                    ClickableLine(artist, Typography.titleMedium, colors.highlight, onClick = { onArtistClick(artistId) })
                } else {
                    Text(artist, style = Typography.titleMedium, color = colors.textSecondary)
                }
            }
            Text(albumFacts(album, tracks), style = Typography.caption, color = colors.textSecondary)
            if (album.labels.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (album.labels.size == 1) "Label" else "Labels", style = Typography.caption, color = colors.textTertiary)
                    album.labels.forEach { label -> ClickableLine(label, Typography.caption, colors.textSecondary, onClick = { onLabelClick(label) }) }
                }
            }
            Row(
                modifier = Modifier.padding(top = Spacing.small),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ActionButton(Icons.Filled.PlayArrow, "Play", onPlay, primary = true, enabled = tracks.isNotEmpty())
                ActionButton(Icons.Filled.Shuffle, "Shuffle", onShuffle, enabled = tracks.isNotEmpty())
                WithTooltip(if (isFavorite) "Unfavorite" else "Favorite") {
                    Box(Modifier.size(32.dp).clip(RoundedCornerShape(Shapes.small)).onPress(onToggleFavorite), contentAlignment = Alignment.Center) {
                        Icon(
                            if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = if (isFavorite) "Unfavorite" else "Favorite",
                            modifier = Modifier.size(20.dp),
                            tint = if (isFavorite) colors.accent else colors.textSecondary,
                        )
                    }
                }
                MenuButton(items = albumMenu) { AlbumDetailSingletons.moreHorizButton() }
            }
        }
    }
}

/** "2019 · Ambient · 12 tracks · 48 min": what is known of the year, genre, size and length. */
internal fun albumFacts(album: Album, tracks: List<Track>): String {
    val count = album.songCount ?: tracks.size.takeIf { it > 0 }
    val seconds = album.duration ?: tracks.sumOf { it.duration ?: 0 }
    return listOfNotNull(
        album.year?.toString(),
        album.genre?.takeIf { it.isNotBlank() },
        TrackFormatter.formatTrackCount(count),
        TrackFormatter.formatDuration(seconds),
    ).joinToString(" · ")
}
