package app.renlevo.desktop

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import app.renlevo.android.model.AccentColor

/**
 * Provides the dark or light palette built around [accent] (the default accent when null), and a
 * Material colour scheme made of the same colours so Material widgets (menus, switches, text
 * fields) match the rest of the window.
 */
@Composable
fun RenleVoTheme(dark: Boolean, accent: AccentColor?, content: @Composable () -> Unit) {
    val colors = remember(dark, accent) { if (dark) ThemeColors.dark(accent) else ThemeColors.light(accent) }
    val scheme = remember(colors) { materialScheme(colors) }
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(AppLocals.themeColors() provides colors, content = content)
    }
}

/** [colors] in Material's roles: accent fills as primary, the surfaces and text as they are. */
internal fun materialScheme(colors: ThemeColors): ColorScheme {
    val onError = ThemeColors.contentOn(colors.error)
    // On dark palettes the brighter surface is the variant; on light ones the plain surface.
    val bright = if (colors.isDark) colors.surfaceVariant else colors.surface
    val dim = if (colors.isDark) colors.background else colors.surfaceVariant
    val lowest = if (colors.isDark) colors.background else colors.surface
    val base = if (colors.isDark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = colors.primary, onPrimary = colors.onPrimary,
        primaryContainer = colors.primaryContainer, onPrimaryContainer = colors.textPrimary,
        secondary = colors.primary, onSecondary = colors.onPrimary,
        secondaryContainer = colors.primaryContainer, onSecondaryContainer = colors.textPrimary,
        tertiary = colors.primary, onTertiary = colors.onPrimary,
        background = colors.background, onBackground = colors.textPrimary,
        surface = colors.surface, onSurface = colors.textPrimary,
        surfaceVariant = colors.surfaceVariant, onSurfaceVariant = colors.textSecondary,
        surfaceTint = colors.primary,
        inverseSurface = colors.textPrimary, inverseOnSurface = colors.background,
        inversePrimary = colors.highlight,
        error = colors.error, onError = onError,
        outline = colors.border, outlineVariant = colors.divider,
        surfaceBright = bright, surfaceDim = dim,
        surfaceContainerLowest = lowest, surfaceContainerLow = colors.surface,
        surfaceContainer = colors.surfaceElevated, surfaceContainerHigh = colors.surfaceElevated,
        surfaceContainerHighest = colors.surfaceVariant,
    )
}
