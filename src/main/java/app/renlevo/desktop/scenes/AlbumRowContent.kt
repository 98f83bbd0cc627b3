/*
 * Turns per-album callbacks into the argument-free handlers a library tile takes. Content binds
 * the stored album into each handler and passes them to libraryAlbumTile with the pinned and
 * enabled flags. A nullable handler that is null reaches the tile as null, not as an empty lambda.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumFilter
import app.renlevo.desktop.Spacing

internal class AlbumRowContent(
    private val onOpen: ((Album) -> Unit)?,
    private val onPlay: ((Album) -> Unit)?,
    private val onQueue: ((Album) -> Unit)?,
    private val filter: AlbumFilter,
    private val album: Album,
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
    fun Content() {
        // The tile modifier is built from a plain Modifier and the large spacing modifier, so
        // nothing from the enclosing grid cell's modifier carries over.
        val tileModifier = GridCellsFactory.wrap(Modifier, GridCellsFactory.spacingModifier(Spacing.large))
        // Each `?.let { callback -> { callback(album) } }` keeps null as null and otherwise makes
        // a closure over album; onLongPress keeps its Int position and supplies album as the first
        // argument. isPinned asks the filter with the album's id and starred flag, and isEnabled
        // is evaluated once per composition. onListenBrainz, onLastFm and artwork are passed
        // unchanged because they do not take an Album.
        libraryAlbumTile(
            album = album,
            onEdit = { onEdit(album) },
            onDetails = { onDetails(album) },
            onMore = { onMore(album) },
            onOpen = onOpen?.let { callback -> { callback(album) } },
            onPlay = onPlay?.let { callback -> { callback(album) } },
            onQueue = onQueue?.let { callback -> { callback(album) } },
            isPinned = filter.matches(album.id, album.isStarred),
            onRename = onRename?.let { callback -> { callback(album) } },
            onDownload = onDownload?.let { callback -> { callback(album) } },
            onRemove = onRemove?.let { callback -> { callback(album) } },
            onLongPress = onLongPress?.let { callback -> { position: Int -> callback(album, position) } },
            onSelect = onSelect?.let { callback -> { callback(album) } },
            isEnabled = isAlbumEnabled(album),
            onListenBrainz = onListenBrainz,
            onLastFm = onLastFm,
            artwork = artwork,
            modifier = tileModifier,
        )
    }
}
