/*
 * Three ScrollableContainer overloads accept a lazy list state, a lazy grid state or a plain
 * scroll state. Each one wraps its state in a scrollbar adapter with rememberScrollbarAdapter and
 * passes it to the private PageScrollbar. Because every scrolling kind goes through that one
 * function, every page gets the same bar. The bar is placed, padded and tinted from the theme in
 * that one place.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme

// A scrollbar along the right edge of a scrolling page. Place it after the scrolling content in
// the same Box, so it draws on top; it shares the content's scroll state.

@Composable
fun ScrollableContainer(listState: LazyListState, modifier: Modifier = Modifier) {
    // The adapter is remembered for this state, so the bar follows the list's own scroll position
    // instead of keeping a separate one.
    PageScrollbar(rememberScrollbarAdapter(listState), modifier)
}

@Composable
fun ScrollableContainer(gridState: LazyGridState, modifier: Modifier = Modifier) {
    PageScrollbar(rememberScrollbarAdapter(gridState), modifier)
}

@Composable
fun ScrollableContainer(scrollState: ScrollState, modifier: Modifier = Modifier) {
    PageScrollbar(rememberScrollbarAdapter(scrollState), modifier)
}

/**
 * PageScrollbar fills the space the caller gives it, so the caller's modifier comes first and its
 * size or alignment still applies.
 */
@Composable
private fun PageScrollbar(adapter: ScrollbarAdapter, modifier: Modifier) {
    val colors = AppTheme.colors
    // CenterEnd in a Box that fills its parent puts the bar at the end edge, vertically centred,
    // whatever the content's size.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        // The thumb uses the tertiary text colour at 35% alpha when idle and 70% under the
        // pointer. All other style values keep defaultScrollbarStyle's values.
        VerticalScrollbar(
            adapter = adapter,
            modifier = Modifier.fillMaxHeight().padding(vertical = 2.dp, horizontal = 2.dp),
            style = defaultScrollbarStyle().copy(
                unhoverColor = colors.textTertiary.copy(alpha = 0.35f),
                hoverColor = colors.textTertiary.copy(alpha = 0.7f),
            ),
        )
    }
}
