/*
 * Renders one cell of a lazy grid of albums. Each call takes the cell index, reads that album from
 * the held list and draws it with FavoriteAlbumItem inside Scene.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album

class AlbumGridItem(
    private val albums: List<Album>,
    private val content: @Composable (String, Modifier) -> Unit,
    private val onAlbumClick: (Album) -> Unit,
    private val onAlbumLongClick: (Album) -> Unit
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        Scene {
            // The long-click handler is passed in as onAlbumPlay, so FavoriteAlbumItem calls it
            // with this album.
            FavoriteAlbumItem(
                album = albums[index],
                content = content,
                onAlbumClick = onAlbumClick,
                onAlbumPlay = onAlbumLongClick
            )()
        }
    }
}
