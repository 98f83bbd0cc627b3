package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSort
import app.renlevo.desktop.Spacing

/** The narrowest an album tile of a grid gets; the grid fits as many columns as it can. */
val AlbumTileMinWidth: Dp = 170.dp

/**
 * The Albums grid: a header with the sort ([AlbumSort]) and the filter field, then the album
 * tiles. Reaching the last tile asks for the next page, except while the filter shows search
 * results. A tile opens its album, plays it from the cover's button, and right-click or "…"
 * opens its menu.
 */
@Composable
fun AlbumsScene(
    albums: List<Album>,
    isLoading: Boolean,
    error: String?,
    sort: AlbumSort,
    onSortChange: (AlbumSort) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    isSearching: Boolean,
    isSearchLoading: Boolean,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (Album) -> Unit,
    onPlay: (Album) -> Unit,
    menuItems: (Album) -> List<MenuItem>,
    onArtistClick: (String) -> Unit,
    /** The cover of an album's tile. */
    artwork: (Album) -> @Composable (String?, Modifier) -> Unit,
    gridState: LazyGridState,
) {
    // The album whose "…" was pressed: its menu shows at the pointer until dismissed.
    var menuFor by remember { mutableStateOf<Album?>(null) }
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(AlbumTileMinWidth),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Spacing.screenHorizontal, Spacing.screenTop, Spacing.screenHorizontal, Spacing.screenBottom),
            verticalArrangement = Arrangement.spacedBy(Spacing.large),
            horizontalArrangement = Arrangement.spacedBy(Spacing.large),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                SceneHeader("Albums") {
                    PopupChip(sort.label, AlbumSort.entries, { it.label }, onSortChange)
                    FilterField(value = query, onValueChange = onQueryChange, placeholder = "Filter…", width = 200.dp)
                }
            }
            when {
                isSearching && isSearchLoading && albums.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }, content = AlbumsSingletons.loadingIndicatorItem)
                isSearching && albums.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyState("No results", "No albums on the server match \"$query\".")
                }
                albums.isEmpty() && isLoading -> item(span = { GridItemSpan(maxLineSpan) }, content = AlbumsSingletons.loadingIndicatorItemAlt)
                albums.isEmpty() && error != null -> item(span = { GridItemSpan(maxLineSpan) }) { ErrorState(error, onRetry) }
                albums.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }, content = AlbumsSingletons.emptyListMessage)
                else -> {
                    if (error != null) item(span = { GridItemSpan(maxLineSpan) }) { ErrorBanner(error, onRetry) }
                    itemsIndexed(albums, key = { _, album -> album.id }) { index, album ->
                        // Load the next page once the last tile is shown and no search is active.
                        if (index == albums.lastIndex && !isSearching) LaunchedEffect(albums.size) { onLoadMore() }
                        contextMenuArea(items = { menuItems(album) }) {
                            AlbumItemContent(null, album, onOpen, onPlay, { menuFor = it }, artwork(album), onArtistClick).Content()
                        }
                    }
                    if (isLoading && !isSearching) {
                        item(span = { GridItemSpan(maxLineSpan) }) { LoadingIndicator(Modifier.padding(vertical = Spacing.small), fillMaxSize = false) }
                    }
                }
            }
        }
        ScrollableContainer(gridState)
        menuFor?.let { album -> MenuPopup(menuItems(album), onDismiss = { menuFor = null }) }
    }
}
