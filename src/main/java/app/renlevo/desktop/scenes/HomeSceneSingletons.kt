/*
 * Provides the content lambdas that a home view places into boxes, a column and lazy list items.
 * The two box lambdas draw nothing, while the column and list-item lambdas render placeholders
 * rather than real data.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renlevo.desktop.Typography

object HomeSceneSingletons {
    val lambdaHomeBox: @Composable BoxScope.() -> Unit = { emptyBoxContent() }

    val lambdaHomeColumn: @Composable ColumnScope.() -> Unit = { homeTitleColumn() }

    /**
     * The item index is handed to lazyItemContent, which ignores it and draws the same album
     * placeholder at every position.
     */
    val lambdaHomeLazyItem: @Composable LazyItemScope.(Int) -> Unit = { i ->
        lazyItemContent(i)
    }

    val lambdaHomeBoxEmpty: @Composable BoxScope.() -> Unit = { emptyBoxPlaceholder() }

    @androidx.compose.runtime.Composable
    private fun emptyBoxContent() {}

    @androidx.compose.runtime.Composable
    private fun homeTitleColumn() {
        // A single-space Text limited to one line takes up one line's height in its style, so the
        // column keeps the height of a title and subtitle while showing no visible text.
        Text(" ", maxLines = 1, style = TextStyles.primary(Typography.primaryStyle()))
        Text(" ", maxLines = 1, style = TextStyles.secondary(Typography.secondaryStyle()))
    }

    @androidx.compose.runtime.Composable
    private fun lazyItemContent(i: Int) {
        PlaylistHelpers.albumTilePlaceholder()
    }

    @androidx.compose.runtime.Composable
    private fun emptyBoxPlaceholder() {}
}
