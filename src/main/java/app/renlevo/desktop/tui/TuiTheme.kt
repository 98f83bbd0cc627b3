package app.renlevo.desktop.tui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.ThemeMode
import com.googlecode.lanterna.TextColor

/**
 * The terminal client's colours and glyphs. The "renlevo" theme ([DesktopSettings.tuiTheme])
 * paints its own background in the window's palette, light or dark after Appearance and around the
 * accent picked there. "plain" keeps the terminal's own colours, marks the selection by
 * underlining, and draws shades with ASCII. [ascii] keeps every glyph to ASCII, for terminals that
 * can't show more.
 */
class TuiTheme private constructor(
    private val palette: Palette,
    private val faint: TextColor,
    private val trouble: TextColor,
    /** The accent and the muted colour the heat scale runs between; null on a plain theme. */
    private val heat: Pair<Color, Color>?,
    val ascii: Boolean,
) {
    /** The colours of the theme. Only an [accented] palette paints backgrounds and filled selections. */
    data class Palette(
        val accented: Boolean,
        val background: TextColor,
        val title: TextColor,
        val muted: TextColor,
        val highlight: TextColor,
        /** A switch that is on. */
        val on: TextColor,
        val frame: TextColor,
        /** Text on a [highlight] fill. */
        val buttonText: TextColor,
    )

    /** Box-drawing characters. */
    data class Glyphs(
        val topLeft: Char,
        val topRight: Char,
        val bottomLeft: Char,
        val bottomRight: Char,
        val horizontal: Char,
        val vertical: Char,
    )

    fun palette(): Palette = palette

    /** The terminal's own text colour; as a background, its own background. */
    fun plainText(): TextColor = TextColor.ANSI.DEFAULT

    /** The colour of a button's face; text on a plain theme's selected row takes it. */
    fun buttonBackground(): TextColor = palette.highlight

    /** Quieter than muted: empty cells and filler. */
    fun faint(): TextColor = faint

    /** Status messages about something that went wrong. */
    fun trouble(): TextColor = trouble

    /** Shades are drawn with ASCII characters rather than block glyphs. */
    fun plainGlyphs(): Boolean = !palette.accented

    /**
     * The colour of a heatmap cell at [level]: 0 is the busiest (the accent), 1 the quietest
     * (close to muted). A plain theme has the accent and muted only.
     */
    fun heatColor(level: Float): TextColor {
        val t = level.coerceIn(0f, 1f)
        val (busiest, quietest) = heat ?: return if (t < 0.5f) palette.highlight else palette.muted
        return color(lerp(busiest, quietest, t))
    }

    /** Frame glyphs; [heavy] gives double lines. */
    fun glyphs(heavy: Boolean): Glyphs = when {
        ascii -> Glyphs('+', '+', '+', '+', '-', '|')
        heavy -> Glyphs('╔', '╗', '╚', '╝', '═', '║')
        else -> Glyphs('╭', '╮', '╰', '╯', '─', '│')
    }

    companion object {
        /** The theme [settings] pick, for a terminal that shows Unicode unless [ascii]. */
        fun of(settings: DesktopSettings, ascii: Boolean = asciiTerminal()): TuiTheme {
            val colors = if (settings.appearance == ThemeMode.LIGHT) ThemeColors.light(settings.accent) else ThemeColors.dark(settings.accent)
            if (settings.tuiTheme == "plain") {
                val palette = Palette(
                    accented = false,
                    background = TextColor.ANSI.DEFAULT,
                    title = TextColor.ANSI.DEFAULT,
                    muted = TextColor.ANSI.WHITE,
                    highlight = TextColor.ANSI.CYAN,
                    on = TextColor.ANSI.GREEN,
                    frame = TextColor.ANSI.WHITE,
                    buttonText = TextColor.ANSI.DEFAULT,
                )
                return TuiTheme(palette, TextColor.ANSI.BLACK_BRIGHT, TextColor.ANSI.RED, null, ascii)
            }
            val palette = Palette(
                accented = true,
                background = color(colors.background),
                title = color(colors.textPrimary),
                muted = color(colors.textSecondary),
                highlight = color(colors.highlight),
                on = color(colors.success),
                frame = color(colors.border),
                buttonText = color(ThemeColors.contentOn(colors.highlight)),
            )
            return TuiTheme(palette, color(colors.textDisabled), color(colors.error), colors.highlight to colors.textSecondary, ascii)
        }

        /** True unless the locale says the terminal takes UTF-8. */
        fun asciiTerminal(): Boolean {
            if (System.getProperty("os.name").orEmpty().lowercase().contains("win")) return false
            val locale = listOf("LC_ALL", "LC_CTYPE", "LANG").firstNotNullOfOrNull { System.getenv(it)?.takeIf(String::isNotBlank) }
            return locale == null || !(locale.contains("UTF-8", ignoreCase = true) || locale.contains("utf8", ignoreCase = true))
        }

        /** Terminals that say they take 24-bit colour get it; others the nearest of the 256 colours. */
        private val trueColor = System.getenv("COLORTERM").orEmpty().let { it == "truecolor" || it == "24bit" }

        private fun color(color: Color): TextColor {
            val argb = color.toArgb()
            val r = argb shr 16 and 0xFF
            val g = argb shr 8 and 0xFF
            val b = argb and 0xFF
            return if (trueColor) TextColor.RGB(r, g, b) else TextColor.Indexed.fromRGB(r, g, b)
        }
    }
}
