/*
 * Adapts a span rule that needs the item into the grid's (scope, index) form by reading
 * items[index], which throws for an index outside items.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LazyGridSpanProvider(
    private val spanOf: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        spanOf(scope, index, items[index])
}
