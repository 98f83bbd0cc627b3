package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Cached singleton lambdas for [DownloadsScene]. See
 * [ArtistAllSongsSceneSingletons] for the rationale.
 */
object DownloadsSceneSingletons {

    /**
     * The String is ignored, so this lambda never shows a real cover, only the Mic icon.
     */
    private val micIconLambda: @Composable (String, Modifier) -> Unit =
        { _: String, modifier: Modifier ->
            libraryArtworkFallback(Icons.Filled.Mic, modifier)
        }

    /** Shared Mic-icon fallback lambda. */
    fun getMicIconLambda(): @Composable (String, Modifier) -> Unit = micIconLambda
}
