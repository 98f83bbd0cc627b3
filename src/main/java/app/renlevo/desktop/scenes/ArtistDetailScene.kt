/*
 * Lays out an artist's page as one adaptive lazy grid: the back button, header, song rows and
 * section titles span the whole line, while album and similar-artist tiles fill single cells. Data
 * and callbacks all come from the caller; the only state held here is the grid's scroll and the
 * header's biography flags. Without an artist the builder emits just the back button and a
 * loading, error or not-found item, then returns early. ArtistHeader draws the round portrait, the
 * counts, five action buttons and a biography that folds to four lines.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.coverDecoration
import app.renlevo.desktop.onPress

/**
 * Passed to adaptiveCells as the tile minimum, together with its defaults.
 */
private val AlbumTileMinSize = 180.dp

/** How many of the top songs the artist page lists. */
private const val TopSongsShown = 5

/**
 * An artist's page: the portrait, name, counts and biography with Play, Shuffle, "All Songs" and
 * "Appears On"; the top songs; the albums; and similar artists of the library. While [loading]
 * with no artist yet a spinner shows; without one afterwards, [error] (or "Artist not found").
 */
@Composable
fun ArtistDetailScene(
    artist: Artist?,
    albums: List<Album>,
    topSongs: List<Track>,
    similar: List<Artist>,
    biography: String?,
    loading: Boolean,
    error: String?,
    currentTrackId: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    onAllSongs: () -> Unit,
    onAppearsOn: () -> Unit,
    onDownload: () -> Unit,
    onPlayTopSongs: (List<Track>, Int) -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onPlayAlbum: (Album) -> Unit,
    onShuffleAlbum: (Album) -> Unit,
    albumMenu: ((Album) -> List<MenuItem>)?,
    trackMenu: ((Track, List<Track>, Int) -> List<MenuItem>)?,
    onOpenArtist: (Artist) -> Unit,
    onPlayArtist: (Artist) -> Unit,
    portrait: @Composable (Modifier) -> Unit,
    artwork: @Composable (String?, Modifier) -> Unit,
) {
    val colors = AppTheme.colors
    // The grid state is owned by this scene and shared with ScrollableContainer below, so both
    // follow the same scroll.
    val gridState = rememberLazyGridState()
    Box(Modifier.fillMaxSize().background(colors.background)) {
        LazyVerticalGrid(
            columns = adaptiveCells(AlbumTileMinSize, adaptiveCellsDefaults()),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(Spacing.screenHorizontal, Spacing.screenTop, Spacing.screenHorizontal, Spacing.screenBottom),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            // Comes first in every case, so Back stays reachable even with no artist.
            item(span = { GridItemSpan(maxLineSpan) }) { Row { BackButton(onBack) } }
            if (artist == null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    when {
                        // Loading is checked first, so an error shows only after loading ends.
                        loading -> ArtistDetailSceneSingletons.getGridEmptyLambda()(this)
                        error != null -> ErrorState(error, onRetry)
                        else -> ArtistDetailSceneSingletons.getArtistNotFoundLambda()(this)
                    }
                }
                // Ends the builder here, so no header, songs or albums are added while there is no
                // artist.
                return@LazyVerticalGrid
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                // albums.size goes in only as a fallback; the header prefers artist.albumCount
                // when the server gives one.
                ArtistHeader(artist, albums.size, biography, onPlay, onShuffle, onAllSongs, onAppearsOn, onDownload, portrait)
            }
            if (topSongs.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { SceneSectionHeader("Top Songs") }
                // Twelve top songs show as the first five; three show as all three.
                val shown = topSongs.take(TopSongsShown)
                // The "top-" prefix keeps these keys apart from the "album-" and "similar-" keys,
                // and the index keeps two entries with the same track id distinct, as lazy grids
                // need unique keys.
                itemsIndexed(shown, key = { i, t -> "top-$i-${t.id}" }, span = { _, _ -> GridItemSpan(maxLineSpan) }) { index, track ->
                    val onClick = { onPlayTopSongs(shown, index) }
                    val row = @Composable {
                        LibraryTrackRow(
                            track = track,
                            index = index,
                            isPlaying = track.id == currentTrackId,
                            onClick = onClick,
                            coverContent = artwork,
                            isFavorite = track.isStarred,
                            isCurrent = track.id == currentTrackId,
                            showArtist = false,
                            showAlbum = true,
                        )
                    }
                    // Without a trackMenu the same row is drawn with no right-click menu.
                    if (trackMenu != null) contextMenuArea({ trackMenu(track, shown, index) }) { row() } else row()
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) { SceneSectionHeader("Albums") }
            // The "Albums" title stays even when empty; itemsIndexed over an empty list then adds
            // nothing.
            if (albums.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyState("No albums", "The server lists no albums for ${artist.name}.")
                }
            }
            itemsIndexed(albums, key = { _, album -> "album-${album.id}" }) { _, album ->
                val tile = @Composable {
                    libraryAlbumTile(
                        album = album,
                        onClick = { onOpenAlbum(album) },
                        renderArtwork = artwork,
                        onPlay = { onPlayAlbum(album) },
                        onShuffle = { onShuffleAlbum(album) },
                    )
                }
                // As with songs, albumMenu null leaves the tile without a context menu.
                if (albumMenu != null) contextMenuArea({ albumMenu(album) }) { tile() } else tile()
            }
            if (similar.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { SceneSectionHeader("Similar Artists") }
                itemsIndexed(similar, key = { _, a -> "similar-${a.id}" }) { _, other ->
                    contextMenuArea({
                        // Each similar artist gets this fixed two-item menu, whatever menus the
                        // caller supplies.
                        listOf(
                            MenuItem.ToggleItem("Play") { onPlayArtist(other) },
                            MenuItem.ToggleItem("Open Artist") { onOpenArtist(other) },
                        )
                    }) {
                        // The same artwork lambda that draws song and album covers is handed to
                        // the artist tile.
                        ArtistGridTile(other, { onOpenArtist(other) }, { onPlayArtist(other) }, artwork)
                    }
                }
            }
        }
        // Drawn in the same Box after the grid, so it lies over the grid's content.
        ScrollableContainer(gridState)
    }
}

/**
 * Draws the portrait beside a column of name, counts, actions and biography. The expanded and
 * overflow flags decide whether the biography is folded and whether a More or Less link shows, and
 * both reset when the artist changes.
 */
@Composable
private fun ArtistHeader(
    artist: Artist,
    albumCount: Int,
    biography: String?,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    onAllSongs: () -> Unit,
    onAppearsOn: () -> Unit,
    onDownload: () -> Unit,
    portrait: @Composable (Modifier) -> Unit,
) {
    val colors = AppTheme.colors
    // Keyed on artist.id, so moving to another artist folds the biography again.
    var expanded by remember(artist.id) { mutableStateOf(false) }
    // Set once the folded biography is cut off, so "More" shows only when there is more.
    var overflows by remember(artist.id, biography) { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.extraLarge), verticalAlignment = Alignment.Top) {
        // Clipping before the background makes the 180 dp fill round as well as the portrait.
        Box(Modifier.size(180.dp).coverDecoration().clip(CircleShape).background(colors.surfaceVariant)) {
            portrait(Modifier.fillMaxSize())
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
            Text(artist.name, style = Typography.display(), color = colors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A label that comes back null is dropped; two labels join as "A · B", and none leave
            // an empty string, so the Text below is skipped.
            val counts = listOfNotNull(
                CountLabels.albums(artist.albumCount ?: albumCount),
                CountLabels.songs(artist.songCount),
            ).joinToString(" · ")
            if (counts.isNotEmpty()) Text(counts, style = Typography.body, color = colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.CenterVertically) {
                ActionButton(Icons.Filled.PlayArrow, "Play", onPlay, primary = true)
                ActionButton(Icons.Filled.Shuffle, "Shuffle", onShuffle)
                ActionButton(Icons.AutoMirrored.Filled.QueueMusic, "All Songs", onAllSongs)
                ActionButton(Icons.Filled.People, "Appears On", onAppearsOn)
                ActionButton(Icons.Filled.Download, "Download", onDownload)
            }
            // onTextLayout updates overflows only while folded; an expanded text no longer
            // overflows, so keeping the folded result keeps "Less" on screen.
            biography?.let { bio ->
                Text(
                    bio,
                    style = Typography.body,
                    color = colors.textSecondary,
                    maxLines = if (expanded) Int.MAX_VALUE else 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(top = Spacing.small),
                    onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
                )
                // Shown only when the folded text was cut off; pressing it flips expanded between
                // four lines and no limit.
                if (overflows) {
                    Text(
                        if (expanded) "Less" else "More",
                        style = Typography.labelLarge,
                        color = colors.accent,
                        modifier = Modifier.onPress { expanded = !expanded },
                    )
                }
            }
        }
    }
}
