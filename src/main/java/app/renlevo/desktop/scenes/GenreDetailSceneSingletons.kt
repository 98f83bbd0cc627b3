/*
 * Keeps two composable lambdas in object fields so each is built once and reused: a music-note
 * artwork fallback and a grid item that shows a loading indicator.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object GenreDetailSceneSingletons {
    /**
     * The label parameter is never read; only the modifier is passed on to the fallback.
     */
    val lambdaMusicNote: @Composable (String?, Modifier) -> Unit = { label, modifier ->
        libraryArtworkFallback(icon = Icons.Filled.MusicNote, modifier = modifier)
    }

    val lambdaEmptyItem: @Composable LazyGridItemScope.() -> Unit = { emptyGridItem() }

    @androidx.compose.runtime.Composable
    private fun emptyGridItem() {
        LoadingIndicator()
    }
}
