package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing

/**
 * Height of the full-width header row built from iconContent.
 */
private val ControlSize = 40.dp

private val GridCellMinSize = 180.dp

/**
 * Genre detail scene. Albums (or artists) are laid out in a lazy grid whose cells
 * are derived from [GridCellMinSize].
 */
@Composable
fun GenreDetailScene(
    genre: Genre,
    tracks: List<Track>,
    isLoading: Boolean,
    query: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onPlayTracks: (List<Track>, Int) -> Unit,
    onShuffle: () -> Unit,
    errorMessage: String? = null,
    albums: List<Album> = emptyList(),
    onAlbumClick: ((Album) -> Unit)? = null,
    onAlbumPlay: ((Album) -> Unit)? = null,
    onAlbumShuffle: ((Album) -> Unit)? = null,
    artists: List<Artist> = emptyList(),
    showArtists: Boolean = false,
    showSongs: Boolean = false,
    showIncomplete: Boolean = false,
    onToggleSection: ((Boolean) -> Unit)? = null,
    onArtistClick: ((Artist) -> Unit)? = null,
    onArtistPlay: ((Artist) -> Unit)? = null,
    onSearch: ((String) -> Unit)? = null,
    trackMenu: ((Track, () -> Unit) -> List<MenuItem>)? = null,
    albumFilter: AlbumFilter = AlbumFilter.All,
    onTrackClick: ((Track) -> Unit)? = null,
    showEmpty: Boolean = true,
    selectedIds: Set<String> = emptySet(),
    onTrackSelect: ((Track) -> Unit)? = null,
    trackCounts: Map<String, Int> = emptyMap(),
    onDismiss: (() -> Unit)? = null,
    iconContent: @Composable (String, Modifier) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    var trackContext by remember { mutableIntStateOf(-1) }

    val matcher = matcherFor(genre.name)

    var albumSearch by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()

    val gridState = rememberLazyGridState()

    // ── Filtered albums/artists ──
    val filteredAlbums = remember(albums, albumSearch) {
        // A blank or whitespace-only search returns the input list itself. Keying on albums and
        // albumSearch recomputes the filter only when one of them changes.
        if (albumSearch.isBlank()) albums else albums.filter {
            (matchesAny(albumSearch, it.name, it.artist))
        }
    }
    val filteredArtists = remember(artists, albumSearch) {
        // Artists match on name only, while albums also match on their artist field.
        if (albumSearch.isBlank()) artists else artists.filter {
            (matchesAny(albumSearch, it.name))
        }
    }
    // Counted only from inputs that are shown: with no albums the count is 1 whatever else is set.
    // With 10 albums, a search that leaves 3, and showIncomplete false, it is 1 + 0 + 3 = 4. With
    // showIncomplete true and no artists it is 1 + 1 + 0 = 2.
    val sectionItemCount = remember(filteredAlbums, filteredArtists, showIncomplete, albums, artists) {
        if (albums.isEmpty()) 1 else {
            // Header item, an extra item when there are no artists, and the visible cells
            val artistCount = if (showIncomplete && artists.isEmpty()) 1 else 0
            val cellCount = if (showIncomplete) filteredArtists.size else filteredAlbums.size
            1 + artistCount + cellCount
        }
    }

    // The column count follows the available width, so each cell is at least GridCellMinSize wide.
    val cells = rememberAdaptiveGridCells(GridCellMinSize)

    LazyVerticalGrid(
        columns = cells,
        modifier = modifier.fillMaxSize().background(colors.background),
        state = gridState,
        contentPadding = PaddingValues(
            start = Spacing.screenHorizontal,
            end = Spacing.screenHorizontal,
            top = Spacing.screenTop,
            bottom = Spacing.screenBottom,
        ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Spanning maxLineSpan keeps the header on its own row at any column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            iconContent(genre.name, Modifier.fillMaxWidth().height(ControlSize))
        }
        // showIncomplete switches the grid between artists and albums, never both. The same
        // albumSearch filters either list.
        if (showIncomplete) {
            items(filteredArtists) { artist ->
                BasicText(
                    text = artist.name,
                    modifier = Modifier.clickable { onArtistClick?.invoke(artist) },
                )
            }
        } else {
            items(filteredAlbums) { album ->
                BasicText(
                    text = album.name,
                    modifier = Modifier.clickable { onAlbumClick?.invoke(album) },
                )
            }
        }
    }
}
