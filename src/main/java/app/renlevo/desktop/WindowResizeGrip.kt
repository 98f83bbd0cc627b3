/*
 * Draws an 18dp corner grip that resizes the window by dragging: each drag delta, turned into dp,
 * is added to windowState.size. The grip is composed only while the window floats, and the size
 * never goes below defaultWindowSize().
 */
package app.renlevo.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.Cursor

/** The corner grip that resizes the undecorated window while it floats, down to its minimum size. */
@Composable
fun WindowResizeGrip(windowState: WindowState, modifier: Modifier = Modifier) {
    // A maximized or fullscreen window gets no grip, so nothing can resize it here.
    if (windowState.placement != WindowPlacement.Floating) return
    Box(
        modifier
            .size(18.dp)
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.SE_RESIZE_CURSOR)))
            .pointerInput(windowState) {
                detectDragGestures { change, drag ->
                    change.consume()
                    // Read on every drag event and applied per axis. Example: width 800dp, a drag
                    // of −40dp and a 780dp minimum give 780dp.
                    val minimum = defaultWindowSize()
                    windowState.size = DpSize(
                        (windowState.size.width + drag.x.toDp()).coerceAtLeast(minimum.width),
                        (windowState.size.height + drag.y.toDp()).coerceAtLeast(minimum.height),
                    )
                }
            },
    ) {
        // Rotating by −45° turns the handle's lines diagonal, like a corner grip.
        Icon(
            Icons.Filled.DragHandle,
            contentDescription = "Resize",
            tint = AppTheme.colors.textTertiary,
            modifier = Modifier.size(14.dp).rotate(-45f),
        )
    }
}
