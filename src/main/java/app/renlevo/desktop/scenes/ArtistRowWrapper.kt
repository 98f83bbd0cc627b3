/*
 * Places one artist tile inside GridCellsFactory.withSpacing and passes the artist, the callbacks
 * and the cover-art composable unchanged to ArtistRowContent, which draws the tile.
 * ArtistGridItems creates one of these for each grid item.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Artist

/** Content of one artist grid item: the tile inside [GridCellsFactory.withSpacing]. */
internal class ArtistRowWrapper(
    private val artist: Artist,
    private val onOpen: (Artist) -> Unit,
    private val onPlay: (Artist) -> Unit,
    private val coverContent: @Composable (String?, Modifier) -> Unit,
) {
    @Composable
    fun content() {
        GridCellsFactory.withSpacing {
            ArtistRowContent(artist, onOpen, onPlay, coverContent).content()
        }
    }
}
