/*
 * Switches page content between a light and dark theme depending on how bright its cover art is,
 * and lets nested content go back to the surrounding theme. rememberCoverAverage loads the cover
 * bitmap and extracts a palette from it. FilledPageToned passes that palette, the outer theme's
 * brightness and the threshold to ColorPalette.prefersDark. If the answer differs from the outer
 * brightness, it provides a palette built by resolveTone. It also stores the outer colors in
 * ToneLocal, so EscapeFilledPageTone can provide them again further down the tree.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import app.renlevo.android.model.ColorPalette
import app.renlevo.desktop.AppLocals
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.LocalGlassActive
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.artwork.BitmapLoader

// Colors that were active outside the nearest FilledPageToned, for EscapeFilledPageTone.
private val ToneLocal = staticCompositionLocalOf<ThemeColors?> { null }

@Composable
fun rememberCoverAverage(url: String?, knownAverage: Double? = null): ColorPalette? {
    // A null url returns null before any bitmap is requested.
    if (url == null) return null
    val bitmap = BitmapLoader.loadBitmap(url, 400)
    // Extraction reruns only when url, bitmap or knownAverage changes; while the bitmap is null
    // the result stays null.
    return remember(url, bitmap, knownAverage) {
        bitmap?.let { ArtworkPalette.extractPalette(url, it, knownAverage) }
    }
}

@Composable
fun FilledPageToned(
    coverUrl: String?,
    enabled: Boolean,
    threshold: Double,
    knownLuminance: Double? = null,
    content: @Composable () -> Unit
) {
    // When disabled, the outer theme and ToneLocal pass through untouched, so an escape inside
    // still reaches any farther tone.
    if (!enabled) {
        content()
        return
    }
    val outer = AppTheme.colors
    val cover = rememberCoverAverage(coverUrl, knownLuminance)
    val isDark = ColorPalette.prefersDark(cover, outer.isDark, threshold)
    // A matching preference reuses the outer colors unchanged and skips building a new palette.
    val tone = if (isDark == outer.isDark) outer else resolveTone(outer, isDark, LocalGlassActive.current)
    CompositionLocalProvider(AppLocals.themeColors() provides tone, ToneLocal provides outer) {
        content()
    }
}

// Base palette of the other brightness, keeping the outer accent and highlight colors.
fun resolveTone(outer: ThemeColors, inner: Boolean, suppress: Boolean): ThemeColors {
    val base = if (inner) ThemeColors.dark() else ThemeColors.light()
    val ambient = base.copy(
        primary = outer.primary, primaryContainer = outer.primaryContainer, accent = outer.accent,
        highlight = outer.highlight, selection = outer.selection
    )
    // With a scheme name, forName's variant of the base is used and ambient is the fallback for a
    // null result; with no name, ambient is used.
    val tone = outer.schemeName?.let { base.forName(it) ?: ambient } ?: ambient
    // When suppress is true (glass active), the background is made transparent.
    return if (suppress) tone.copy(background = Color.Transparent) else tone
}

@Composable
fun EscapeFilledPageTone(content: @Composable () -> Unit) {
    val tone = ToneLocal.current
    if (tone == null) {
        content()
        return
    }
    // ToneLocal is cleared so a nested escape inside this one leaves the restored colors as they
    // are.
    CompositionLocalProvider(AppLocals.themeColors() provides tone, ToneLocal provides null) {
        content()
    }
}

fun ThemeColors.toneColor(fill: Boolean): Color =
    if (fill) secondaryText() else mutedText()
