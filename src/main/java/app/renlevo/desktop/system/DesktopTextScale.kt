package app.renlevo.desktop.system

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/** The app-wide text size in effect, for sizes outside the composition ([inWindowUnits]). */
internal object DesktopTextScale {
    @Volatile
    var percent: Int = 100
}

/** The font scale outside [DesktopTextScaleRoot]; null outside of it. */
private val LocalUnscaledFontScale = staticCompositionLocalOf<Float?> { null }

/** Draws [content] with its text scaled to [textScale] percent of the platform's text size. */
@Composable
fun DesktopTextScaleRoot(textScale: Int, content: @Composable () -> Unit) {
    val outer = LocalDensity.current
    SideEffect { DesktopTextScale.percent = textScale }
    CompositionLocalProvider(
        LocalUnscaledFontScale provides outer.fontScale,
        LocalDensity provides Density(outer.density, outer.fontScale * textScale / 100f),
        content = content,
    )
}

/**
 * Draws [content] at the platform's text size, undoing [DesktopTextScaleRoot], for views that
 * size their own text.
 */
@Composable
fun DesktopTextScaleReset(content: @Composable () -> Unit) {
    val unscaled = LocalUnscaledFontScale.current
    if (unscaled == null) {
        content()
        return
    }
    CompositionLocalProvider(
        LocalDensity provides Density(LocalDensity.current.density, unscaled),
        content = content,
    )
}
