/*
 * Lays out downloaded artists in a lazy vertical grid with adaptive columns, each cell a circular
 * avatar tile wrapped in a context menu. DownloadedArtistGrid sets up the grid and passes its
 * scope to addArtistItems, which emits one keyed item per artist. For each artist it builds the
 * open action and menu entries from whichever callbacks are non-null, then renders
 * DownloadedArtistTile. The caller's drawTileContent paints the avatar. Every menu action hands
 * the artist's full track list to its callback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.onPress
import app.renlevo.desktop.coverDecoration

/**
 * Smallest tile width, passed to adaptiveCells to decide how many columns fit a row.
 */
private val TILE_MIN_WIDTH = 180.dp

/**
 * Renders the downloaded artists as a grid of tiles.
 *
 * Each tile is an avatar circle on top with the artist name and
 * track count below. Tapping a tile calls [onArtistClick] when the
 * artist can be opened; the tile's context menu offers Play, Shuffle,
 * Open Artist and Remove Download for whichever callbacks are given.
 */
@Composable
fun DownloadedArtistGrid(
    artists: List<DownloadedArtist>,
    drawTileContent: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
    onArtistClick: ((DownloadedArtist) -> Unit)?,
    onPlay: ((List<RadioRef>) -> Unit)?,
    onShuffle: ((List<RadioRef>) -> Unit)?,
    onRemoveDownload: ((List<RadioRef>) -> Unit)?,
) {
    LazyVerticalGrid(
        columns = adaptiveCells(TILE_MIN_WIDTH, adaptiveCellsDefaults()),
        modifier = Modifier.fillMaxSize(),
        contentPadding =
            PaddingValues(
                start = Spacing.lg,
                top = Spacing.sm,
                end = Spacing.lg,
                bottom = Spacing.xxl,
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // The helper takes the grid scope as a parameter rather than as a receiver, so the grid
        // passes this explicitly.
        addArtistItems(
            artists = artists,
            drawTileContent = drawTileContent,
            onArtistClick = onArtistClick,
            onPlay = onPlay,
            onShuffle = onShuffle,
            onRemoveDownload = onRemoveDownload,
            scope = this,
        )
    }
}

@Composable
private fun DownloadedArtistTile(
    name: String,
    count: Int,
    coverArtId: String?,
    drawTileContent: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
    onTileClick: (() -> Unit)?,
) {
    val p = AppTheme.colors
    // Both text styles come from the current grid tile size, so the title and subtitle text follow
    // that size.
    val (titleStyle, subtitleStyle) = tileTextStyles(currentGridTileSize())
    // Press handling is attached only when onTileClick is non-null; otherwise the plain Modifier
    // leaves the tile inert.
    Column(
        modifier = Modifier.fillMaxWidth().then(if (onTileClick != null) Modifier.onPress(onTileClick) else Modifier),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio(1f) makes the box square so the clip gives a true circle; coverDecoration
        // comes before clip, so only the background and content after it are cut to the circle.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .coverDecoration()
                    .clip(CircleShape)
                    .background(p.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            // The caller paints the avatar; it fills the whole circle.
            ProvideCoverArtSize(360) {
                drawTileContent(coverArtId, Modifier.fillMaxSize())
            }
        }
        Text(
            text = name,
            color = p.textPrimary,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = titleStyle,
        )
        // Picks the singular only for exactly one: 1 gives "1 track", while 0 gives "0 tracks" and
        // 5 gives "5 tracks".
        Text(
            text = if (count == 1) "1 track" else "$count tracks",
            color = p.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = subtitleStyle,
        )
    }
}

/**
 * Lazy grid keys must be unique, so two artists sharing the same id would produce clashing keys.
 */
private fun artistKey(artist: DownloadedArtist): Any = "artist-tile-${artist.id}"

private fun addArtistItems(
    artists: List<DownloadedArtist>,
    drawTileContent: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
    onArtistClick: ((DownloadedArtist) -> Unit)?,
    onPlay: ((List<RadioRef>) -> Unit)?,
    onShuffle: ((List<RadioRef>) -> Unit)?,
    onRemoveDownload: ((List<RadioRef>) -> Unit)?,
    scope: LazyGridScope,
) {
    // Keying by artist keeps each item's state attached to its artist when the list reorders or
    // changes.
    scope.items(artists, key = ::artistKey) { artist ->
        // Only artists with an artist id can be opened.
        val onOpen = onArtistClick?.takeIf { artist.artistId != null }
        // This one closure serves both the tile click and the Open Artist menu entry, so when it
        // is null both are absent.
        val openArtist: (() -> Unit)? = onOpen?.let { open -> { open(artist) } }
        // Menu entries are added only for non-null callbacks, in a fixed order; if every callback
        // is null, the menu list is empty.
        contextMenuArea(
            items = {
                buildList<MenuItem> {
                    onPlay?.let { play ->
                        add(MenuItem.ToggleItem("Play", onClick = { play(artist.tracks) }))
                    }
                    onShuffle?.let { shuffle ->
                        add(MenuItem.ToggleItem("Shuffle", onClick = { shuffle(artist.tracks) }))
                    }
                    openArtist?.let { open ->
                        add(MenuItem.ToggleItem("Open Artist", onClick = open))
                    }
                    // Removal sits behind a divider and a submenu, so the user must pick Remove
                    // Download a second time; Cancel does nothing.
                    onRemoveDownload?.let { remove ->
                        add(MenuItem.Divider)
                        add(
                            MenuItem.SubmenuItem(
                                "Remove Download",
                                listOf(
                                    MenuItem.ToggleItem("Remove Download", onClick = { remove(artist.tracks) }),
                                    MenuItem.ToggleItem("Cancel", onClick = {}),
                                ),
                            ),
                        )
                    }
                }
            },
        ) {
            // A null name shows as empty text. The cover is the first non-null coverArtId among
            // the tracks, so [null, "a", "b"] gives "a"; with no tracks, or none carrying an id,
            // it is null.
            DownloadedArtistTile(
                name = artist.name.orEmpty(),
                count = artist.tracks.size,
                coverArtId = artist.tracks.firstNotNullOfOrNull { it.coverArtId },
                drawTileContent = drawTileContent,
                onTileClick = openArtist,
            )
        }
    }
}
