package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Cached singleton lambdas for [DirectoriesScene]. Each lambda is reused
 * across recompositions.
 */
object DirectoriesSceneSingletons {

    /** Draws nothing. */
    private val placeholderLambda: @Composable (String, Modifier) -> Unit =
        { _: String, _: Modifier -> }

    /**
     * The lambda draws nothing, so the artwork slot stays blank whatever id is passed.
     */
    fun getPlaceholderLambda(): @Composable (String, Modifier) -> Unit = placeholderLambda
}
