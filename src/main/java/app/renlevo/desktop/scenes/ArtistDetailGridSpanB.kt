/*
 * Converts a span function of index and track into the grid's index-only span form by looking up
 * items at that index.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import app.renlevo.android.model.Track

internal fun artistDetailGridSpanB(
    span: LazyGridItemSpanScope.(Int, Track) -> GridItemSpan,
    items: List<Track>,
): (LazyGridItemSpanScope.(Int) -> GridItemSpan) = { index ->
    span(this, index, items[index])
}
