/*
 * Composable screen that lays out albums in an adaptive lazy grid: a full-width title row, then
 * either one tile per album or a single full-width status message. It holds no state of its own,
 * so each recomposition shows whatever list and loading flag the caller passes in. The tile's
 * click, play and menu actions are routed to the three caller callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

/**
 * Grid of albums under a title header. When there are no albums it shows a loading message
 * while [loading] is set, otherwise a message explaining that the server listed no record labels.
 */
@Composable
fun RecordLabelAlbumsScene(
    title: String,
    albums: List<Album>,
    loading: Boolean,
    onPrimary: (Album) -> Unit,
    onSecondary: (Album) -> Unit,
    onTertiary: (Album) -> Unit,
    artwork: @Composable (String?, Modifier) -> Unit
) {
    // Theme colors are read once here and shared by the header text and the status message.
    val colors = AppTheme.colors
    // Adaptive columns fit as many cells of at least AlbumTileMinWidth as the width allows, so a
    // wider window gets more columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(AlbumTileMinWidth),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Spacing.Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.itemSpacing),
        horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.itemSpacing)
    ) {
        // Spanning maxLineSpan keeps the title on its own full row whatever the current column
        // count is.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = title,
                modifier = Modifier.padding(bottom = Spacing.Dimens.headerGap()),
                color = colors.subtitleColor,
                style = Typography.labelStyle()
            )
        }

        if (albums.isEmpty()) {
            // While the fetch is running no claim is made about the library; once it has
            // finished, the empty result is explained.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The Box centres the status text inside its full-width cell.
                Box(
                    modifier = Modifier.fillMaxSize().padding(Spacing.Dimens.screenPadding),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (loading) "Looking through your albums..."
                        else "Your server does not list a record label for any album, so there " +
                            "is nothing to show here. That is what the server answered, not what " +
                            "your library holds.",
                        color = colors.bodyColor(),
                        style = Typography.bodyStyle()
                    )
                }
            }
        } else {
            // Keying by album id keeps each tile's identity when the list changes order; Compose
            // lazy grids require these keys to be unique.
            items(
                count = albums.size,
                key = { albums[it].id }
            ) { index ->
                val album = albums[index]
                    // Each lambda captures this row's album, so the callbacks receive the album
                    // itself rather than an index.
                    libraryAlbumTile(
                        album = album,
                        onClick = { onPrimary(album) },
                        onPlay = { onSecondary(album) },
                        onMenu = { onTertiary(album) },
                        renderArtwork = artwork,
                    )
            }
        }
    }
}
