package app.renlevo.desktop.system

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import app.renlevo.desktop.data.WindowFrame
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import java.awt.Window

/** Where the window went and why, as lines for the log; and the rescue of a window left off-screen. */
object WindowPlacementLog {

    /** How much of the window's top edge must be on a screen to grab and move it. */
    private val GRAB_HEIGHT = 8.dp

    /** One line: the saved frame, the screens and where the window starts. */
    fun startup(savedFrame: WindowFrame?, area: List<WindowRect>, state: WindowState): String {
        val saved = savedFrame?.let { "${it.x.toInt()},${it.y.toInt()} ${it.width.toInt()}x${it.height.toInt()}" } ?: "none"
        val screens = area.joinToString(", ") { rect(it) }.ifEmpty { "unknown" }
        val at = when (val position = state.position) {
            is WindowPosition.Absolute -> "${position.x.value.toInt()},${position.y.value.toInt()}"
            else -> "the platform's default place"
        }
        return "[RenleVo] window: saved frame $saved; screens $screens; starts at $at, " +
            "${size(state.size)}, ${state.placement.name.lowercase()}"
    }

    /**
     * Once [window] shows, moves it to the middle of the main screen when its top edge is on no
     * screen (a screen that went away, a window manager that placed it out of reach), and logs it.
     */
    suspend fun rescueAfterShow(window: Window, state: WindowState) {
        withTimeoutOrNull(2_000) { while (!window.isShowing) delay(50) } ?: return
        val area = usableScreenArea()
        val main = area.firstOrNull() ?: return
        val bounds = window.bounds
        val top = WindowRect(bounds.x.dp, bounds.y.dp, bounds.width.dp, GRAB_HEIGHT)
        if (area.any { it.overlaps(top) }) return
        val x = main.x + ((main.width - bounds.width.dp) / 2).coerceAtLeast(0.dp)
        val y = main.y + ((main.height - bounds.height.dp) / 2).coerceAtLeast(0.dp)
        state.position = WindowPosition(x, y)
        System.err.println(
            "[RenleVo] window: ${bounds.x},${bounds.y} ${bounds.width}x${bounds.height} was off every screen; " +
                "moved to ${x.value.toInt()},${y.value.toInt()} on ${rect(main)}"
        )
    }

    private fun WindowRect.overlaps(other: WindowRect): Boolean =
        other.x < x + width && x < other.x + other.width && other.y < y + height && y < other.y + other.height

    private fun rect(r: WindowRect) = "${r.x.int()},${r.y.int()} ${r.width.int()}x${r.height.int()}"

    private fun size(s: DpSize) = "${s.width.int()}x${s.height.int()}"

    private fun Dp.int() = value.toInt()
}
