/*
 * Supplies grid-item lambdas for a genres grid: one renders a placeholder tile for any index, and
 * the other renders an empty state saying that no genre metadata came back.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.runtime.Composable

object GenresSceneSingletons {
    /**
     * The index is passed through, but genreGridItem ignores it, so every cell draws the same
     * placeholder.
     */
    val lambdaGenresItem: @Composable LazyGridItemScope.(Int) -> Unit = { idx -> genreGridItem(idx) }
    val lambdaNoGenresEmpty: @Composable LazyGridItemScope.() -> Unit = { noGenresEmptyState() }

    @androidx.compose.runtime.Composable
    private fun genreGridItem(idx: Int) {
        GenresScene.genreTilePlaceholder()
    }

    @androidx.compose.runtime.Composable
    private fun noGenresEmptyState() {
        // With actionLabel null and an empty trailing lambda, this empty state offers no working
        // action.
        GenresScene.emptyState(
            icon = Icons.Filled.Category,
            title = "No genres",
            subtitle = "Your server hasn't returned any genre metadata.",
            actionLabel = null,
        ) {}
    }
}
