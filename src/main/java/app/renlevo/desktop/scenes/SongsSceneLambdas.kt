/*
 * Shared composable lambdas for a songs list: loading rows, an empty-result row and an artwork
 * fallback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object SongsSceneLambdas {
    val lazyItemLambda: @Composable (LazyItemScope) -> Unit = { LoadingIndicator() }
    /**
     * Draws the same loading content as lazyItemLambda; neither lambda uses its scope.
     */
    val lazyItemPlaceholderLambda: @Composable (LazyItemScope) -> Unit = { LoadingIndicator() }
    val noSongsLambda: @Composable (LazyItemScope) -> Unit = { EmptyState("No songs", "The server returned no songs.") }
    /**
     * The String argument is dropped; only the modifier is passed on.
     */
    val emptyIconLambda: @Composable (String?, Modifier) -> Unit = { _, modifier -> libraryArtworkFallback(Icons.Filled.MusicNote, modifier = modifier) }
}
