/*
 * Holds the artist detail screen's fixed composable lambdas: three artwork slots and two grid-item
 * contents. Each is built once when the object initializes, and its getter returns that same
 * instance, so no getter ever creates a new lambda. Nothing changes after creation, so the getters
 * may be called in any order.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Cached singleton lambdas for [ArtistDetailScene]. Each lambda is reused
 * across recompositions.
 */
object ArtistDetailSceneSingletons {

    /** Draws nothing. */
    private val placeholderLambda: @Composable (String, Modifier) -> Unit =
        { _: String, _: Modifier -> }

    /**
     * The String argument is discarded and only the modifier reaches the fallback, so every item
     * gets the same Mic icon.
     */
    private val micIconLambda: @Composable (String, Modifier) -> Unit =
        { _: String, modifier: Modifier -> libraryArtworkFallback(Icons.Filled.Mic, modifier) }

    private val musicNoteIconLambda: @Composable (String, Modifier) -> Unit =
        { _: String, modifier: Modifier -> libraryArtworkFallback(Icons.Filled.MusicNote, modifier) }

    private val gridEmptyLambda: @Composable LazyGridItemScope.() -> Unit =
        @Composable { LoadingIndicator() }

    /**
     * Shown as a single grid item, so it must be placed inside a lazy grid.
     */
    private val artistNotFoundLambda: @Composable LazyGridItemScope.() -> Unit =
        @Composable {
            EmptyState(
                title = "Artist not found",
                message = "The server has no artist with that id.",
            )
        }

    /**
     * No-op slot for callers that want no artwork drawn at all.
     */
    fun getPlaceholderLambda(): @Composable (String, Modifier) -> Unit = placeholderLambda

    fun getMicIconLambda(): @Composable (String, Modifier) -> Unit = micIconLambda

    fun getMusicNoteIconLambda(): @Composable (String, Modifier) -> Unit = musicNoteIconLambda

    fun getGridEmptyLambda(): @Composable LazyGridItemScope.() -> Unit = gridEmptyLambda

    fun getArtistNotFoundLambda(): @Composable LazyGridItemScope.() -> Unit = artistNotFoundLambda
}
