/*
 * Keeps three composable lambdas for playlist screens as object properties, so each is created
 * once and every caller gets the same instance.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object PlaylistsSingletons {
    /**
     * Ignores the string argument and always draws the playlist fallback artwork with the given
     * modifier.
     */
    val playlistIconLambda: @Composable (String, Modifier) -> Unit =
        { _, m -> libraryArtworkFallback(Icons.Filled.PlaylistPlay, m) }
    /**
     * Ignores both the grid scope and the index and draws a placeholder item.
     */
    val gridItemLambda: @Composable (LazyGridItemScope, Int) -> Unit =
        { _, _ -> GridPlaceholderItem() }
    /**
     * Example: a 200dp wide box gives a 60dp icon, while a 50dp box gives 15dp, which is raised to
     * 20dp.
     */
    val autoFixHighLambda: @Composable (BoxWithConstraintsScope) -> Unit =
        { box ->
            // Icon scales with the box but never drops below 20dp.
            Icon(Icons.Filled.AutoFixHigh, null, Modifier.size(maxOf(box.maxWidth * 0.3f, 20.dp)),
                tint = Color.White.copy(alpha = 0.92f))
        }
}
