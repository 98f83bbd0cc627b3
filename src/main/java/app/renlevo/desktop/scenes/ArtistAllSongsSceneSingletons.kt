package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Cached singleton lambdas for [ArtistAllSongsScene]: one shared instance
 * per slot so the Compose runtime can compare them by reference across
 * recompositions.
 */
object ArtistAllSongsSceneSingletons {

    /**
     * The String argument is ignored, so every song gets the same music-note icon whatever cover
     * id is passed.
     */
    private val musicNoteLambda: @Composable (String, Modifier) -> Unit =
        { _: String, modifier: Modifier ->
            libraryArtworkFallback(Icons.Filled.MusicNote, modifier)
        }

    /**
     * Despite its name, this slot shows the loading indicator, not an empty-state message; that is
     * noSongsLambda.
     */
    private val emptySongsLambda: @Composable LazyItemScope.() -> Unit =
        @Composable { LoadingIndicator() }

    private val noSongsLambda: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Fixed text with no arguments, so it can stay one shared instance.
            EmptyState(
                title = "No songs",
                message = "This artist has no songs on the server.",
            )
        }

    /** Always the music-note fallback (never a real cover). */
    fun getMusicNoteLambda(): @Composable (String, Modifier) -> Unit =
        musicNoteLambda

    /** Loading indicator shown as a list item. */
    fun getEmptySongsLambda(): @Composable LazyItemScope.() -> Unit = emptySongsLambda

    /** Empty-state message shown when the artist has no songs. */
    fun getNoSongsLambda(): @Composable LazyItemScope.() -> Unit = noSongsLambda
}
