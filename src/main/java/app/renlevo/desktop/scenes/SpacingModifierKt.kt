package app.renlevo.desktop.scenes

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * Adds [spacing] below the content, unless the content measures zero high; the result is never
 * shorter than the incoming minimum height.
 */
fun Modifier.addBottomSpacing(spacing: Dp): Modifier = layout { m, c ->
    measureWithSpacing(spacing, m, c)
}

private fun MeasureScope.measureWithSpacing(spacing: Dp, m: Measurable, c: Constraints): MeasureResult {
    // The minimum height is dropped so empty content can measure zero and skip the spacing. The
    // caller's minimum is applied again below.
    val p = m.measure(c.copy(minHeight = 0))
    // This is the total height. For example, 120 px of content plus 16.dp at density 2 gives 152
    // px, while 0 stays 0.
    val extra = if (p.height == 0) 0 else p.height + spacing.roundToPx()
    // Content sits at the top, so the added space falls below it.
    return layout(p.width, extra.coerceAtLeast(c.minHeight)) { p.place(0, 0) }
}
