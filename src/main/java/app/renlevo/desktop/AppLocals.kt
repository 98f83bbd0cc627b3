package app.renlevo.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The theme's composition locals. */
object AppLocals {
    private val colors = staticCompositionLocalOf { ThemeColors.dark() }

    /**
     * The palette in effect: [RenleVoTheme] provides it, and a page toned after its cover art
     * provides its own. Outside any provider it is the dark palette.
     */
    fun themeColors(): ProvidableCompositionLocal<ThemeColors> = colors
}

/**
 * True while the window is drawn on translucent glass; pages then leave their own background
 * clear so the glass shows through.
 */
val LocalGlassActive: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
