package app.renlevo.desktop.system

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

/** A window's place and size on the desktop, in window units (the dp of the window's state). */
data class WindowRect(val x: Dp, val y: Dp, val width: Dp, val height: Dp) {
    /** True when [other] lies wholly inside this rectangle. */
    fun holds(other: WindowRect): Boolean =
        other.x >= x && other.y >= y && other.x + other.width <= x + width && other.y + other.height <= y + height
}

/**
 * A size laid out for text at 100 % in window units: it grows with the app's text size (see
 * [DesktopTextScaleRoot]), so a window fitted to the layout still fits it with larger text. For
 * example 100 dp becomes 125 dp with text at 125 %.
 */
fun DpSize.inWindowUnits(): DpSize {
    val factor = DesktopTextScale.percent / 100f
    return DpSize(width * factor, height * factor)
}

/** This size, each side cut down to [screen]; unchanged when the screen is unknown. */
fun DpSize.fitWithin(screen: DpSize?): DpSize {
    if (screen == null) return this
    return DpSize(minOf(width, screen.width), minOf(height, screen.height))
}

/**
 * [saved] when a window of this size placed there lies wholly on one of the screens' usable
 * areas; null (the platform places the window) otherwise, or without a saved position.
 */
fun DpSize.placeWithin(saved: Pair<Dp, Dp>?, area: List<WindowRect>): Pair<Dp, Dp>? {
    if (saved == null) return null
    val frame = WindowRect(saved.first, saved.second, width, height)
    return saved.takeIf { area.any { it.holds(frame) } }
}

/** The usable size of the main screen (without task bars and docks); null without a screen. */
fun usableScreen(): DpSize? {
    if (GraphicsEnvironment.isHeadless()) return null
    val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    return DpSize(bounds.width.dp, bounds.height.dp)
}

/** The usable area of every screen, the main screen first; empty without a screen. */
fun usableScreenArea(): List<WindowRect> {
    if (GraphicsEnvironment.isHeadless()) return emptyList()
    val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val main = environment.defaultScreenDevice
    return (listOf(main) + environment.screenDevices.filter { it != main })
        .map { usableArea(it.defaultConfiguration) }
}

private fun usableArea(configuration: GraphicsConfiguration): WindowRect {
    val bounds = configuration.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration)
    return WindowRect(
        (bounds.x + insets.left).dp,
        (bounds.y + insets.top).dp,
        (bounds.width - insets.left - insets.right).dp,
        (bounds.height - insets.top - insets.bottom).dp,
    )
}

/**
 * The frame to remember for the next start: the floating window's [current] frame. A maximized
 * or full-screen window, or one still at the platform's default place (no [current]), saves
 * nothing, so the last floating frame stays.
 */
fun frameToSave(placement: WindowPlacement, current: WindowRect?): WindowRect? =
    current?.takeIf { placement == WindowPlacement.Floating }
