/*
 * Renders the album at a lazy-list index as a home album tile, with play, open and optional menu
 * handlers bound to that album and the secondary and tertiary callbacks passed through unchanged.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.remember
import app.renlevo.android.model.Album

class ItemContent(
    private val albums: List<Album>,
    private val titleOf: (Album) -> String,
    private val onPlay: (Album) -> Unit,
    private val onOpen: (Album) -> Unit,
    private val onMenu: ((Album) -> Unit)?,
    private val onSecondaryAction: (Album) -> Unit,
    private val onTertiaryAction: (Album) -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        val alb = albums[i]
        val title = titleOf(alb)
        // Each bound handler is remembered, keyed on its callback and the album, so recomposition
        // reuses it until either changes; when onMenu is null, no menu handler is passed.
        homeAlbumTile(
        alb,
        title,
        remember(onPlay, alb) { AlbumPlayAction(onPlay, alb) },
        remember(onOpen, alb) { AlbumOpenAction(onOpen, alb) },
        onMenu?.let { m -> remember(m, alb) { AlbumMenuAction(m, alb) } },
        onSecondaryAction,
        onTertiaryAction,
        scaledWidth(albumTileWidth),
        tileStyle())
    }
}
