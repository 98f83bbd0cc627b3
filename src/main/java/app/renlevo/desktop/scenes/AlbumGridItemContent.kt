/*
 * Renders one cell of a lazy album grid. ItemContent takes the cell index, reads the album at that
 * index from albums and passes it, with every stored callback, to AlbumRowContent, which builds
 * the tile. When the cell is the last index of items and the query is blank, ItemContent also
 * calls onLoadMore so that more albums can be fetched. The album comes from albums but the
 * last-cell check uses items, so the caller must keep both lists lined up by index.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumFilter
import app.renlevo.desktop.Spacing

class AlbumGridItemContent(
    private val albums: List<*>,
    private val items: List<*>,
    private val query: String,
    private val results: List<*>,
    private val onLoadMore: () -> Unit,
    private val onOpen: ((Album) -> Unit)?,
    private val onPlay: ((Album) -> Unit)?,
    private val onQueue: ((Album) -> Unit)?,
    private val filter: AlbumFilter,
    private val onRename: ((Album) -> Unit)?,
    private val onDownload: ((Album) -> Unit)?,
    private val onRemove: ((Album) -> Unit)?,
    private val onSelect: ((Album) -> Unit)?,
    private val isAlbumEnabled: (Album) -> Boolean,
    private val onLongPress: ((Album, Int) -> Unit)?,
    private val onEdit: (Album) -> Unit,
    private val onDetails: (Album) -> Unit,
    private val onMore: (Album) -> Unit,
    private val onLastFm: (String) -> Unit,
    private val artwork: @Composable (String?, Modifier) -> Unit,
    private val onListenBrainz: (String) -> Unit,
) {
    @Composable
    fun ItemContent(scope: LazyGridItemScope, index: Int) {
        // The lists are untyped, so this cast throws if the element is not an Album, and the
        // lookup throws if index is past the end of albums.
        val album = albums[index] as Album
        // Load the next page once the last item is shown and no search is active.
        if (index == items.lastIndex && query.isBlank()) {
            // Keyed on results.size, the effect runs when the last cell first enters composition
            // and again whenever the result count changes while that cell stays composed (say 50
            // to 100 after a page arrives). Recomposing with the same size does not run it again.
            // With an empty items list, lastIndex is -1, so no index matches.
            LaunchedEffect(results.size) { onLoadMore() }
        }
        GridCellsFactory.Cell(
            GridCellsFactory.spacingModifier(Spacing.large),
        ) {
            // A fresh AlbumRowContent is built on each composition of this cell; it holds no state
            // and only forwards these callbacks together with the album.
            AlbumRowContent(
                onOpen = onOpen,
                onPlay = onPlay,
                onQueue = onQueue,
                filter = filter,
                album = album,
                onRename = onRename,
                onDownload = onDownload,
                onRemove = onRemove,
                onSelect = onSelect,
                isAlbumEnabled = isAlbumEnabled,
                onLongPress = onLongPress,
                onEdit = onEdit,
                onDetails = onDetails,
                onMore = onMore,
                onLastFm = onLastFm,
                artwork = artwork,
                onListenBrainz = onListenBrainz,
            ).Content()
        }
    }
}
