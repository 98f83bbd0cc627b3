/*
 * Renders one cell of a lazy grid of artists. Each call takes the cell index and reads that artist
 * from the list. It passes the artist to ArtistCardContent along with the shared click handlers,
 * the selected-id set and the theme colors. ArtistCardContent's Render call then draws the card
 * inside Scene.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Artist
import app.renlevo.desktop.ThemeColors

class ArtistGridItem(
    private val artists: List<Artist>,
    private val content: @Composable (String, Modifier) -> Unit,
    private val onArtistClick: (Artist) -> Unit,
    private val onArtistLongClick: (Artist) -> Unit,
    private val selectedIds: Set<String>,
    private val artistContext: ThemeColors
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        Scene {
            // An index outside the artists list throws before anything is drawn.
            ArtistCardContent(
                artist = artists[index],
                content = content,
                onArtistClick = onArtistClick,
                onArtistLongClick = onArtistLongClick,
                selectedIds = selectedIds,
                artistContext = artistContext
            ).Render()
        }
    }
}
