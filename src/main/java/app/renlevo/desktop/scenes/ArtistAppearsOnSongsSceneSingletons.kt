package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Cached singleton lambdas for [ArtistAppearsOnSongsScene]. See
 * [ArtistAllSongsSceneSingletons] for why this is done.
 */
object ArtistAppearsOnSongsSceneSingletons {

    /**
     * Same content as the ArtistAllSongsSceneSingletons lambda, but a separate object, so the two
     * never compare equal by reference.
     */
    private val musicNoteLambda: @Composable (String, Modifier) -> Unit =
        { _: String, modifier: Modifier ->
            libraryArtworkFallback(Icons.Filled.MusicNote, modifier)
        }

    /**
     * Named empty, but it shows the loading indicator; this object has no no-songs message.
     */
    private val emptyLambda: @Composable LazyItemScope.() -> Unit = @Composable { LoadingIndicator() }

    /** Always the music-note fallback (never a real cover). */
    fun getMusicNoteLambda(): @Composable (String, Modifier) -> Unit =
        musicNoteLambda

    /** Loading indicator shown as a list item. */
    fun getEmptyLambda(): @Composable LazyItemScope.() -> Unit = emptyLambda
}
