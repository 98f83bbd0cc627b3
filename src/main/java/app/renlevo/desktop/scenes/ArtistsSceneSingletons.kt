/*
 * Supplies the artists screen with an artwork slot that ignores its String argument and draws the
 * Mic fallback, plus a loading indicator used as a grid item.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Cached singleton lambdas for [ArtistsScene]. Each lambda is reused
 * across recompositions.
 */
object ArtistsSceneSingletons {

    private val micIconLambda: @Composable (String, Modifier) -> Unit =
        { _: String, modifier: Modifier ->
            libraryArtworkFallback(Icons.Filled.Mic, modifier)
        }

    /**
     * Passes fillMaxSize = false, unlike the other scenes' indicators, which use the default.
     */
    private val gridLambda: @Composable LazyGridItemScope.() -> Unit =
        @Composable { LoadingIndicator(fillMaxSize = false) }

    fun getMicIconLambda(): @Composable (String, Modifier) -> Unit = micIconLambda

    fun getGridLambda(): @Composable LazyGridItemScope.() -> Unit = gridLambda
}
