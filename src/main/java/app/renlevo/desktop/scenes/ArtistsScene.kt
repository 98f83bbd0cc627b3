/*
 * Renders a scrollable artist grid. The incoming list is sorted by the chosen ArtistSort, narrowed
 * by a filter query held locally, and then split into letter groups, each shown as a full-width
 * heading followed by its tiles. The query lives in the scene's own state, while sort choices,
 * clicks, refresh and playlist actions all go back up through callbacks. Only when the filtered
 * list is empty does the grid show a single full-width state row: a spinner, an error, no matches
 * or an empty library. Otherwise an error becomes a banner above the tiles, and each tile is a
 * drag source and click target, optionally wrapped in a playlist context menu.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistSort
import app.renlevo.android.model.groupArtists
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.coverDecoration
import app.renlevo.desktop.rockboxDragSource
import app.renlevo.desktop.tileClickable

/** Minimum width of an artist tile in the adaptive grid. */
private val ArtistTileMinSize = 180.dp

/**
 * The artist grid: a header with the sort chip and the filter box, then either a
 * loading/error/empty state or the artists grouped under their letter headings.
 */
@Composable
fun ArtistsScene(
    gridState: LazyGridState = rememberLazyGridState(),
    headerTitle: String = "Artists",
    artists: List<Artist>,
    isLoading: Boolean,
    errorMessage: String?,
    sort: ArtistSort,
    onSortChanged: (ArtistSort) -> Unit,
    onArtistClick: (Artist) -> Unit,
    onArtistDoubleClick: (Artist) -> Unit,
    createPlaylistFromArtistEnabled: ((Artist) -> Unit)? = null,
    canCreatePlaylistFromArtist: (Artist) -> Boolean = { false },
    onAddToPlaylist: ((String) -> Unit)? = null,
    onRefresh: () -> Unit,
    emptyCoverIcon: @Composable (coverArtId: String?, modifier: Modifier) -> Unit = { _, _ -> },
) {
    val colors = AppTheme.colors
    // Filter text is kept in this scene only, so it resets when the scene leaves composition and
    // is never reported to the caller.
    var query by remember { mutableStateOf("") }
    // Recomputed only when the artists, sort or query change. A blank query (empty or whitespace
    // only) skips filtering, so every sorted artist stays visible.
    val visible = remember(artists, sort, query) {
        val sorted = sort.sorted(artists)
        if (query.isBlank()) sorted
        else sorted.filter { matchesAny(query, it.name) }
    }
    // Keyed on the filtered list, so grouping is redone only when filtering yields a new list or
    // the sort changes.
    val groups = remember(visible, sort) {
        groupArtists(visible, sort)
    }
    LazyVerticalGrid(
        columns = adaptiveCells(ArtistTileMinSize, adaptiveCellsDefaults()),
        modifier = Modifier.fillMaxSize().background(colors.background),
        state = gridState,
        contentPadding = PaddingValues(
            start = Spacing.xLarge,
            top = Spacing.xLarge,
            end = Spacing.xLarge,
            bottom = Spacing.xxxLarge,
        ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.large),
    ) {
        // The header scrolls with the grid; the filter box only shows once there is something to filter.
        item(span = { GridItemSpan(maxLineSpan) }) {
            SceneHeader(headerTitle) {
                // The chip offers every ArtistSort entry by its label and reports the pick through
                // onSortChanged. The list then resorts because sort is a key of the remember
                // above.
                PopupChip(sort.label, ArtistSort.entries, { it.label }, onSortChanged)
                if (artists.isNotEmpty()) {
                    FilterField(query, { query = it }, "Filter…", 240.dp)
                }
            }
        }
        // The branches are checked in order, so with an empty list loading wins over an error, and
        // an error wins over the no-matches message. For example, a query that matches nothing
        // while a load is in flight shows the spinner.
        if (visible.isEmpty() && isLoading) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(Spacing.xLarge),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        } else if (visible.isEmpty() && errorMessage != null) {
            item(span = { GridItemSpan(maxLineSpan) }) { ErrorState(errorMessage, onRefresh) }
        } else if (visible.isEmpty() && query.isNotBlank()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The query is echoed exactly as typed, inside quotes, so the user sees what
                // failed to match.
                EmptyState("No matches", "No artist matches \"$query\".")
            }
        } else if (visible.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The same scene serves composers when the caller passes the exact title
                // "Composers". That title switches both the heading and the explanation of the
                // empty state.
                EmptyState(
                    if (headerTitle == "Composers") "No composers" else "No artists",
                    if (headerTitle == "Composers")
                        "This library credits no composers. Composer names come from the COMPOSER tag on your files."
                    else "The server returned no artists.",
                )
            }
        } else {
            // With artists to show, an error does not replace the grid. It appears as a banner row
            // above the groups, with the same refresh action.
            if (errorMessage != null) {
                item(span = { GridItemSpan(maxLineSpan) }) { ErrorBanner(errorMessage, onRefresh) }
            }
            for (group in groups) {
                // Groups whose letter is empty get no heading row, so their tiles follow the
                // previous group directly.
                if (group.letter.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { ArtistLetterHeading(group.letter) }
                }
                items(group.artists) { artist ->
                    val tile = @Composable {
                        ArtistGridTile(
                            artist = artist,
                            onClick = { onArtistClick(artist) },
                            onPlay = { onArtistDoubleClick(artist) },
                            coverArt = emptyCoverIcon,
                        )
                    }
                    // Precedence: an artist-playlist callback gives the menu the
                    // create-from-artist action along with onAddToPlaylist, which may be null.
                    // Otherwise an add-to-playlist callback alone still gets a menu, and with
                    // neither callback the tile has no context menu.
                    if (createPlaylistFromArtistEnabled != null) {
                        SmartListContextMenuArea(
                            plural = "artist",
                            isEnabled = canCreatePlaylistFromArtist(artist),
                            onAddToPlaylist = onAddToPlaylist,
                            onCreatePlaylistFromFilter = null,
                            onCreatePlaylistFromArtist = { createPlaylistFromArtistEnabled(artist) },
                            content = tile,
                        )
                    } else if (onAddToPlaylist != null) {
                        SmartListContextMenuArea(
                            plural = "artist",
                            isEnabled = canCreatePlaylistFromArtist(artist),
                            onAddToPlaylist = onAddToPlaylist,
                            onCreatePlaylistFromFilter = null,
                            content = tile,
                        )
                    } else {
                        tile()
                    }
                }
            }
        }
    }
}

/** Bold letter band above each group of artists, marked as a heading for accessibility. */
@Composable
fun ArtistLetterHeading(letter: String) {
    Text(
        text = letter,
        style = AppTypography.title.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold),
        color = AppTheme.colors.onBackground,
        modifier = Modifier.fillMaxWidth().padding(top = Spacing.medium).semantics { heading() },
    )
}

/** Artist grid tile: round cover with a play button, the name and the album count below. */
@Composable
fun ArtistGridTile(
    artist: Artist,
    onClick: () -> Unit,
    onPlay: () -> Unit,
    coverArt: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
) {
    val colors = AppTheme.colors
    // Name and album-count styles follow the current grid tile size, so the text scales with the
    // tile rather than staying fixed.
    val (nameStyle, albumCountStyle) = tileTextStyles(currentGridTileSize())
    Column(
        modifier = rockboxDragSource(
            Modifier.fillMaxWidth(),
            "nb.artist:",
            artist.id,
            artist.name,
            artist.albumCount?.let { if (it == 1) "1 album" else "$it albums" },
            artist.coverArtId,
        ).tileClickable(onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // aspectRatio(1f) makes the box as tall as it is wide. Clip comes before background, so
        // the surfaceVariant fill is circular. It is visible wherever coverArt draws nothing, as
        // with the default emptyCoverIcon.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .coverDecoration()
                .clip(CircleShape)
                .background(colors.surfaceVariant),
        ) {
            ProvideCoverArtSize(360) {
                // The cover fills the clipped box, so any image takes its round shape.
                coverArt(artist.coverArtId, Modifier.fillMaxSize())
            }
            // Drawn after the cover, so the play button sits on top of it at the bottom-end
            // corner. It fires onPlay, which the scene maps to the double-click callback.
            Box(modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.extraLarge)) {
                AccentIconButton(Icons.Filled.PlayArrow, "Play", onPlay)
            }
        }
        Text(
            text = artist.name,
            color = colors.onBackground,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = nameStyle,
        )
        // The album-count line is left out whenever LibraryFormat returns an empty string for this
        // count.
        val albumCount = LibraryFormat.albumCount(artist.albumCount)
        if (albumCount.isNotEmpty()) {
            Text(
                text = albumCount,
                color = colors.onBackgroundMuted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = albumCountStyle,
            )
        }
    }
}
