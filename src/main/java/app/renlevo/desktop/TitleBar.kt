/*
 * Draws the app's own title bar for an undecorated window and drives its WindowState directly:
 * dragging moves the window, and a double-click or the maximize button flips placement between
 * Floating and Maximized. The minimize button sets isMinimized; the panel, relaunch and close
 * buttons only call back into the caller. In immersive mode the bar is transparent, drops the logo
 * and name, and composes its buttons only while a hover flag, set by Enter and cleared by Exit
 * pointer events, is true. TitleButton gives every button the same square hit area, as tall as the
 * bar.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewSidebar
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

/** Height of the window's own title bar, which replaces the system one. */
val TitleBarHeight = 40.dp

/**
 * The title bar of the undecorated window: drag to move, double-click to maximize, and the
 * window buttons — the side panel toggle when it can toggle, relaunch when the app can restart
 * itself, minimize, maximize/restore and close (which hides, never quits). In immersive mode it
 * is drawn over the content without a background.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TitleBar(
    windowState: WindowState,
    onClose: () -> Unit,
    canTogglePanel: Boolean,
    onTogglePanel: () -> Unit,
    onRelaunch: (() -> Unit)?,
    immersive: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Read at composition only to pick the icon and label of the maximize button.
    val maximized = windowState.placement == WindowPlacement.Maximized
    // In immersive mode the buttons show only while the pointer is over the bar.
    var hovered by remember { mutableStateOf(false) }
    val showButtons = !immersive || hovered
    // Rereads placement when called instead of using maximized, because it runs later from a
    // double-tap or click. Any placement other than Maximized, Fullscreen included, goes to
    // Maximized.
    fun toggleMaximized() {
        windowState.placement =
            if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
    }
    Row(
        modifier
            .fillMaxWidth()
            .height(TitleBarHeight)
            .background(if (immersive) Color.Transparent else colors.surface)
            .pointerInput(windowState) {
                // Drag deltas arrive in pixels and are turned into dp with the bar's density
                // before they are added to the position.
                detectDragGestures { change, drag ->
                    change.consume()
                    val position = windowState.position
                    // Only a Floating window with an Absolute position moves; a maximized window,
                    // or one placed by alignment or platform default, ignores the drag. Example:
                    // at (100dp, 50dp), a drag of (20px, 10px) at density 2 moves it to (110dp,
                    // 55dp).
                    if (windowState.placement == WindowPlacement.Floating && position is WindowPosition.Absolute) {
                        windowState.position = WindowPosition(position.x + drag.x.toDp(), position.y + drag.y.toDp())
                    }
                }
            }
            .pointerInput(windowState) { detectTapGestures(onDoubleTap = { toggleMaximized() }) }
            .onPointerEvent(PointerEventType.Enter) { hovered = true }
            .onPointerEvent(PointerEventType.Exit) { hovered = false },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!immersive) {
            Icon(
                painterResource("renlevo-logo.png"),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.padding(start = Spacing.medium).size(18.dp),
            )
            Text("RenleVo", style = Typography.label, color = colors.textSecondary, modifier = Modifier.padding(start = Spacing.small))
        }
        // Takes all leftover width, so the buttons sit at the right edge however wide the title
        // is.
        Spacer(Modifier.weight(1f).fillMaxHeight())
        // Leaves the Row content early, so in immersive mode without hover neither the buttons nor
        // the trailing spacer are composed.
        if (!showButtons) return@Row
        // Buttons are laid out left to right in this order, and the first two appear only when
        // allowed.
        if (canTogglePanel) TitleButton(Icons.AutoMirrored.Filled.ViewSidebar, "Side panel", onTogglePanel)
        onRelaunch?.let { TitleButton(Icons.Filled.Refresh, "Relaunch", it) }
        TitleButton(Icons.Filled.Remove, "Minimize") { windowState.isMinimized = true }
        // Icon and label name the action the click takes: FilterNone and "Restore" while
        // maximized, CropSquare and "Maximize" otherwise.
        TitleButton(if (maximized) Icons.Filled.FilterNone else Icons.Filled.CropSquare, if (maximized) "Restore" else "Maximize") {
            toggleMaximized()
        }
        // Only forwards to onClose; the bar itself leaves the window state alone.
        TitleButton(Icons.Filled.Close, "Close", onClose)
        Spacer(Modifier.width(Spacing.small))
    }
}

/**
 * Each button is a square of TitleBarHeight, so the buttons fill the bar's height, with a 16dp
 * icon centred in it and the description as its content description.
 */
@Composable
private fun TitleButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(TitleBarHeight)) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = description, tint = AppTheme.colors.textSecondary, modifier = Modifier.size(16.dp))
        }
    }
}
