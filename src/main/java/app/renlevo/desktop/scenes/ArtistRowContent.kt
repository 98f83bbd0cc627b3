/*
 * Draws one artist tile by passing the artist, the cover-art composable and two callbacks to
 * ArtistGridTile. A click on the tile opens the artist, and its play control plays it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Artist

/** Innermost composable body for one artist tile. */
internal class ArtistRowContent(
    private val artist: Artist,
    private val onOpen: (Artist) -> Unit,
    private val onPlay: (Artist) -> Unit,
    private val coverContent: @Composable (String?, Modifier) -> Unit,
) {
    @Composable
    fun content() {
        ArtistGridTile(
            artist = artist,
            onClick = { onOpen(artist) },
            onPlay = { onPlay(artist) },
            coverArt = coverContent,
        )
    }
}
