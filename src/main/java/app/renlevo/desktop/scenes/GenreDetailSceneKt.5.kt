package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.desktop.Spacing.itemSpacing

// One cell of the album grid: the album at the given index, wrapped in its context menu.
@Composable
private fun LazyGridItemScope.AlbumGridItem(
    albums: List<Album>,
    index: Int,
    onOpenAlbum: (Album) -> Unit,
    onPlayAlbum: (Album) -> Unit,
    onShuffleAlbum: (Album) -> Unit,
    albumActions: @Composable (Album, Modifier) -> Unit,
) {
    // The index must lie within albums, or this throws.
    val album = albums[index]
    // Keyed on the album and all three callbacks, so the menu lambda is rebuilt only when one of
    // them changes. The items themselves are built only when the menu is opened.
    val menuItems = remember(onOpenAlbum, album, onPlayAlbum, onShuffleAlbum) {
        { albumContextMenuItems(onOpenAlbum, onPlayAlbum, onShuffleAlbum, album) }
    }
    contextMenuArea(menuItems) {
        // The padding sits inside the menu area, so the row gap below the card also opens the
        // menu.
        Box(Modifier.padding(bottom = itemSpacing)) {
            ItemContainer {
                AlbumGridCard(album, onShuffleAlbum, onOpenAlbum, onPlayAlbum, albumActions)
            }
        }
    }
}

// Makes an item take the whole line of the grid.
private fun LazyGridItemSpanScope.fullLineSpan(): GridItemSpan = GridItemSpan(maxLineSpan)
