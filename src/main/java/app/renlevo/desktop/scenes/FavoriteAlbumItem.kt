/*
 * Draws one favorite album as a glyph tile. The title is the album name, the subtitle comes from
 * AlbumTextFormatter, and the tile also gets a content slot sized 320 and the album's cover art
 * id. Two remembered actions are bound to this album.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.desktop.LocalAlbumTitleDisplay

internal class FavoriteAlbumItem(
    private val album: Album,
    private val content: @Composable (String, Modifier) -> Unit,
    private val onAlbumClick: (Album) -> Unit,
    private val onAlbumPlay: (Album) -> Unit
) {
    @Composable
    operator fun invoke() {
        // selected is always passed as false here, and titleDisplay is read from the composition
        // local each time this composes.
        glyphTile(
            glyph = Icons.Filled.Album,
            title = album.name,
            selected = false,
            subtitle = AlbumTextFormatter.format(album),
            albumMetrics = sizedContent(320, content),
            titleDisplay = LocalAlbumTitleDisplay.current,
            spatialKeyCandidate = remember(onAlbumClick, album) {
                // Both actions are remembered with their handler and the album as keys. They are
                // rebuilt only when one of those changes and are otherwise kept across
                // recompositions.
                AlbumClickAction(onAlbumClick, album)
            },
            spatialTypeKeyCandidate = remember(onAlbumPlay, album) {
                { onAlbumPlay(album) }
            },
            coverArtId = album.coverArtId,
            spatialTypeCandidate = album
        )
    }
}
