/*
 * Draws one artist as a centered column: a round tile with a mic icon, the name, a formatted album
 * count and cover art, then a small accent-tinted download badge when the artist is marked. The
 * click and menu lambdas are remembered, keyed on the callback and the artist. The tile therefore
 * gets the same lambda instance across recompositions until one of those keys changes. Content
 * must be called from a composable context.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Artist
import app.renlevo.desktop.ThemeColors

internal class ArtistCardContent(
    private val artist: Artist,
    private val rowContent: @Composable (String, Modifier) -> Unit,
    private val onArtistClick: (Artist) -> Unit,
    private val onArtistMenu: (Artist) -> Unit,
    private val selectedIds: Set<String>,
    private val colors: ThemeColors,
) {
    @Composable
    fun Content() {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val name = artist.getName()
            val albumCountLabel = TextFormatter.formatCount(artist.getAlbumCount())
            val coverArtId = artist.getCoverArtId()

            GlyphTile(
                icon = Icons.Filled.Mic,
                name = name,
                roundShape = true,
                onClick = remember(onArtistClick, artist) { { onArtistClick(artist) } },
                subtitle = albumCountLabel,
                onMenu = remember(onArtistMenu, artist) { { onArtistMenu(artist) } },
                coverArtId = coverArtId,
                coverArt = ComposeHelpers.wrapArtwork(360, rowContent),
            )
            // The badge shows when either the artist id or the artist name is in selectedIds, so a
            // match on the name alone is enough. An empty set never shows it.
            val downloaded = selectedIds.contains(artist.getId()) || selectedIds.contains(artist.getName())
            if (downloaded) {
                Icon(
                    imageVector = Icons.Filled.DownloadForOffline,
                    contentDescription = "Downloaded",
                    modifier = Modifier.size(14.dp),
                    tint = colors.accent,
                )
            }
        }
    }
}
