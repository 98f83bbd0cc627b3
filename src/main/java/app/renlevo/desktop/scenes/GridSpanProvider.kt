/*
 * Adapts a span selector that needs the item itself to the index-only span callback of a lazy
 * grid, by looking the item up in the held list.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridSpanProvider(
    private val spanSelector: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
    private val items: List<Any>
) {
    operator fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = spanSelector(scope, index, items[index])
}
