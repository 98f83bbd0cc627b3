/*
 * Renders one album in the library, through a caller-supplied renderer or else the standard tile,
 * with its handlers bound to this album as no-argument callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album

/**
 * Library album tile content; optional [customContent] override swaps in a custom tile.
 */
internal class AlbumItemContent(
    private val customContent: (@Composable (Album) -> Unit)?,
    private val album: Album,
    private val onClick: (Album) -> Unit,
    private val onPlay: (Album) -> Unit,
    private val onMenu: (Album) -> Unit,
    private val renderArtwork: @Composable (coverArt: String?, size: Modifier) -> Unit,
    private val onArtistClick: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // A custom renderer takes precedence and receives only the album; the click, play, menu,
        // artwork and artist handlers go unused on that path.
        if (customContent != null) {
            customContent(album)
        } else {
            // Each bound callback is remembered keyed on its handler and album, so the same object
            // is reused across recompositions until either changes.
            libraryAlbumTile(
                album = album,
                onClick = remember(onClick, album) { AlbumClickCallback(onClick, album) },
                onPlay = remember(onPlay, album) { AlbumPlayCallback(onPlay, album) },
                onMenu = remember(onMenu, album) { AlbumMenuCallback(onMenu, album) },
                renderArtwork = renderArtwork,
                onArtistClick = onArtistClick,
            )
        }
    }

    /**
     * invoke delegates to onClick, which calls handler with the stored album; the play and menu
     * wrappers below work the same way.
     */
    private class AlbumClickCallback(private val handler: (Album) -> Unit, private val album: Album) : () -> Unit {
        override fun invoke() = onClick()

        fun onClick() = handler(album)
    }

    private class AlbumPlayCallback(private val handler: (Album) -> Unit, private val album: Album) : () -> Unit {
        override fun invoke() = onClick()

        fun onClick() = handler(album)
    }

    private class AlbumMenuCallback(private val handler: (Album) -> Unit, private val album: Album) : () -> Unit {
        override fun invoke() = onClick()

        fun onClick() = handler(album)
    }
}
