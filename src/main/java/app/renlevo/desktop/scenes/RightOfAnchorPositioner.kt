package app.renlevo.desktop.scenes

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions a popup immediately to the right of the anchor, and keeps it on-window.
 *
 * If the popup would run past the window's right edge, it flips to the anchor's left instead (never left of 0).
 * Vertically it starts at the anchor's top and is clamped to stay inside the window.
 */
internal object RightOfAnchorPositioner : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // A 2 px gap between anchor and popup, on whichever side the popup lands.
        val margin = 2
        val right = anchorBounds.right + margin
        // Example: anchor right 300, popup width 200, window 480 gives 302 + 200 > 480, so it
        // flips; an anchor left of 100 then gives −102, clamped to 0.
        val x = if (right + popupContentSize.width <= windowSize.width) {
            right
        } else {
            (anchorBounds.left - popupContentSize.width - margin).coerceAtLeast(0)
        }
        // coerceAtLeast runs last, so a popup taller than the window is pinned to the top.
        val y = anchorBounds.top.coerceAtMost(windowSize.height - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
