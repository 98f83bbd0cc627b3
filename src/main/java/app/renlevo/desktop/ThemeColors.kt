package app.renlevo.desktop

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import app.renlevo.android.model.AccentColor

/**
 * The colours of one palette. The constructor holds the palette's own colours; every other member
 * is one of the names screens use for those roles and resolves to one of them, so a [copy] that
 * changes a constructor colour changes its synonyms too.
 */
@Immutable
data class ThemeColors(
    val isDark: Boolean,
    /** The user's accent as picked. */
    val accent: Color,
    /** The accent made fit to fill a control (buttons, switches, the selected pill). */
    val primary: Color,
    /** A quiet accent fill for containers, opaque over [surface]. */
    val primaryContainer: Color,
    /** The accent as text or icon colour, moved until it reads on [background]. */
    val highlight: Color,
    /** Background of selected rows: the accent, translucent. */
    val selection: Color,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val surfaceElevated: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textDisabled: Color,
    val border: Color,
    val divider: Color,
    /** Overlay drawn on a hovered row or item. */
    val hover: Color,
    val error: Color,
    val warning: Color,
    val success: Color,
    /** The named scheme this palette was built from; the standard dark and light palettes have none. */
    val schemeName: String? = null,
) {
    /** This palette when it belongs to the scheme called [name]; null for any other name. */
    fun forName(name: String): ThemeColors? = takeIf { name == schemeName }

    // Content drawn on the accent fills.
    val onAccent: Color get() = contentOn(accent)
    val onPrimary: Color get() = contentOn(primary)
    val onPrimaryContainer: Color get() = primary
    val onWarning: Color get() = contentOn(warning)

    // The accent under the names screens use for it.
    val accentContainer: Color get() = primaryContainer
    val accentDeep: Color get() = highlight
    val accentStart: Color get() = accent
    val accentEnd: Color get() = lerp(accent, Color.Black, 0.45f)
    fun accentIcon(): Color = accent
    val accentSurface: Color get() = selection
    val accentText: Color get() = highlight
    val textAccent: Color get() = highlight
    fun accentTextColor(): Color = highlight
    val textHighlight: Color get() = highlight
    val selectedText: Color get() = highlight
    fun activeIndicator(): Color = accent
    val progressFill: Color get() = accent
    val favorite: Color get() = accent
    val pinnedTint: Color get() = accent
    fun checkTint(): Color = accent
    val navigation: Color get() = accent
    val tint: Color get() = accent
    val badgeColor: Color get() = accent
    fun cursor(): Color = accent
    fun directoryColor(): Color = accent
    val selected: Color get() = selection
    val surfaceSelected: Color get() = selection
    val selectedBackground: Color get() = selection
    val liveIndicator: Color get() = error

    // Primary text.
    val primaryText: Color get() = textPrimary
    fun primaryTextColor(): Color = textPrimary
    val text: Color get() = textPrimary
    fun textColor(): Color = textPrimary
    val onSurface: Color get() = textPrimary
    val onBackground: Color get() = textPrimary
    val foreground: Color get() = textPrimary
    val titleColor: Color get() = textPrimary
    fun controlText(): Color = textPrimary
    fun valueColor(): Color = textPrimary
    val onSelected: Color get() = textPrimary
    val buttonContent: Color get() = textPrimary
    fun buttonText(): Color = textPrimary
    /** Content drawn on a [textPrimary] fill. */
    val textInverse: Color get() = background

    // Secondary text and icons.
    fun secondaryText(): Color = textSecondary
    fun secondaryTextColor(): Color = textSecondary
    val onSurfaceVariant: Color get() = textSecondary
    val secondary: Color get() = textSecondary
    val subtext: Color get() = textSecondary
    val subtitle: Color get() = textSecondary
    val subtitleColor: Color get() = textSecondary
    val labelColor: Color get() = textSecondary
    fun labelText(): Color = textSecondary
    val bodyText: Color get() = textSecondary
    fun bodyColor(): Color = textSecondary
    fun actionText(): Color = textSecondary
    val textNotice: Color get() = textSecondary
    val qualFreq: Color get() = textSecondary
    val iconTint: Color get() = textSecondary
    val iconColor: Color get() = textSecondary
    val iconSecondary: Color get() = textSecondary
    fun fileColor(): Color = textSecondary

    // Muted text and icons.
    val textMuted: Color get() = textTertiary
    val tertiaryText: Color get() = textTertiary
    val muted: Color get() = textTertiary
    fun mutedText(): Color = textTertiary
    fun mutedColor(): Color = textTertiary
    fun subtleColor(): Color = textTertiary
    fun subtleText(): Color = textTertiary
    val textDim: Color get() = textTertiary
    val onSurfaceMuted: Color get() = textTertiary
    val onBackgroundMuted: Color get() = textTertiary
    val inactive: Color get() = textTertiary
    val inactiveText: Color get() = textTertiary
    val iconMuted: Color get() = textTertiary
    val placeholder: Color get() = textTertiary
    fun placeholderTint(): Color = textTertiary
    fun versionColor(): Color = textTertiary
    val spectrumBorder: Color get() = textTertiary

    // Surfaces.
    val canvas: Color get() = background
    fun backdrop(): Color = background
    fun surfaceColor(): Color = surface
    val sidebarBackground: Color get() = surface
    val card: Color get() = surface
    fun cardBackground(): Color = surface
    fun cardColor(): Color = surface
    val surfaceAlt: Color get() = surfaceVariant
    val artworkBackground: Color get() = surfaceVariant
    fun chipBackground(): Color = surfaceVariant
    fun controlBackground(): Color = surfaceVariant
    fun fieldBackground(): Color = surfaceVariant
    val inputBackground: Color get() = surfaceVariant
    val buttonBackground: Color get() = surfaceVariant
    val badgeBackground: Color get() = surfaceVariant
    fun track(): Color = surfaceVariant
    val elevated: Color get() = surfaceElevated
    val surfaceRaised: Color get() = surfaceElevated
    val menuBackground: Color get() = surfaceElevated
    fun dialogBackground(): Color = surfaceElevated
    fun bubble(): Color = surfaceElevated
    val searchBar: Color get() = hover

    // Lines.
    fun borderColor(): Color = border
    fun cardBorder(): Color = border
    val outline: Color get() = border
    val hoverBorder: Color get() = border
    val hoverBorderActive: Color get() = textTertiary

    // Status.
    val errorText: Color get() = error
    fun danger(): Color = error
    val destructive: Color get() = error
    fun deleteColor(): Color = error

    companion object {
        /** The accent used until the user picks one. */
        val DEFAULT_ACCENT = AccentColor("FB9C2A")

        /** The dark palette around [accent] (the default accent when null). */
        fun dark(accent: AccentColor? = null): ThemeColors {
            val background = Color(0xFF121214)
            val surface = Color(0xFF1C1C1F)
            return build(
                accent ?: DEFAULT_ACCENT, true, background, surface,
                surfaceVariant = Color(0xFF2A2A2E),
                surfaceElevated = Color(0xFF242428),
                textPrimary = Color(0xFFF2F2F5),
                textSecondary = Color(0xFFB4B4BC),
                textTertiary = Color(0xFF85858E),
                textDisabled = Color(0xFF5C5C64),
                border = Color(0xFF3A3A3F),
                divider = Color(0xFF2E2E33),
                hover = Color.White.copy(alpha = 0.06f),
                error = Color(0xFFFF6961),
                warning = Color(0xFFFFB340),
                success = Color(0xFF4CD964),
            )
        }

        /** The light palette around [accent] (the default accent when null). */
        fun light(accent: AccentColor? = null): ThemeColors {
            val background = Color(0xFFEFEFF4)
            val surface = Color(0xFFFFFFFF)
            return build(
                accent ?: DEFAULT_ACCENT, false, background, surface,
                surfaceVariant = Color(0xFFE6E6EB),
                surfaceElevated = Color(0xFFFFFFFF),
                textPrimary = Color(0xFF1C1C1E),
                textSecondary = Color(0xFF4A4A50),
                textTertiary = Color(0xFF6C6C72),
                textDisabled = Color(0xFFA4A4AA),
                border = Color(0xFFC8C8CE),
                divider = Color(0xFFD9D9DE),
                hover = Color.Black.copy(alpha = 0.05f),
                error = Color(0xFFC5221F),
                warning = Color(0xFFB25000),
                success = Color(0xFF1E7F34),
            )
        }

        private fun build(
            accent: AccentColor,
            isDark: Boolean,
            background: Color,
            surface: Color,
            surfaceVariant: Color,
            surfaceElevated: Color,
            textPrimary: Color,
            textSecondary: Color,
            textTertiary: Color,
            textDisabled: Color,
            border: Color,
            divider: Color,
            hover: Color,
            error: Color,
            warning: Color,
            success: Color,
        ): ThemeColors {
            val accentColor = colorOf(accent.hex)
            val primary = colorOf(AccentColor.adjustHex(accent.hex))
            return ThemeColors(
                isDark = isDark,
                accent = accentColor,
                primary = primary,
                primaryContainer = primary.copy(alpha = 0.22f).compositeOver(surface),
                highlight = readableOn(accentColor, background),
                selection = accentColor.copy(alpha = if (isDark) 0.28f else 0.18f),
                background = background,
                surface = surface,
                surfaceVariant = surfaceVariant,
                surfaceElevated = surfaceElevated,
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                textTertiary = textTertiary,
                textDisabled = textDisabled,
                border = border,
                divider = divider,
                hover = hover,
                error = error,
                warning = warning,
                success = success,
            )
        }

        private fun colorOf(hex: String): Color = Color(("FF" + hex).toLong(16))

        private fun hexOf(color: Color): String = "%06X".format(color.toArgb() and 0xFFFFFF)

        /** Black or white, whichever reads on [fill], by the same rule as [AccentColor.isDark]. */
        internal fun contentOn(fill: Color): Color =
            if (AccentColor.isDark(hexOf(fill))) Color.White else Color.Black

        /**
         * [color] moved toward white on a dark [background] (toward black on a light one) until
         * the two have a contrast ratio of at least 4.5:1, the level body text needs.
         */
        internal fun readableOn(color: Color, background: Color): Color {
            val target = if (background.luminance() < 0.5f) Color.White else Color.Black
            var step = 0
            var result = color
            while (contrast(result, background) < 4.5f && step < 10) {
                step++
                result = lerp(color, target, step / 10f)
            }
            return result
        }

        private fun contrast(a: Color, b: Color): Float {
            val la = a.luminance() + 0.05f
            val lb = b.luminance() + 0.05f
            return maxOf(la, lb) / minOf(la, lb)
        }
    }
}
