package app.renlevo.desktop.tui

import com.googlecode.lanterna.SGR
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.TerminalTextUtils
import com.googlecode.lanterna.TextColor
import com.googlecode.lanterna.graphics.TextGraphics

/**
 * One frame of the terminal client: text drawn on a Lanterna screen's [graphics] in the colours of
 * a [TuiTheme]. Widths count terminal columns (a wide character takes two); text past the edges is
 * cut off. Colours left out are the theme's text and background.
 */
class Screen(
    private val graphics: TextGraphics,
    private val theme: TuiTheme,
) {
    val width: Int = graphics.size.columns
    val height: Int = graphics.size.rows

    fun theme(): TuiTheme = theme

    fun drawText(
        x: Int,
        y: Int,
        text: String,
        fg: TextColor? = null,
        bg: TextColor? = null,
        bold: Boolean = false,
        underline: Boolean = false,
    ) {
        if (y !in 0 until height || text.isEmpty()) return
        val palette = theme.palette()
        graphics.foregroundColor = fg ?: palette.title
        graphics.backgroundColor = bg ?: if (palette.accented) palette.background else theme.plainText()
        val styles = listOfNotNull(SGR.BOLD.takeIf { bold }, SGR.UNDERLINE.takeIf { underline })
        graphics.setModifiers(java.util.EnumSet.noneOf(SGR::class.java).apply { addAll(styles) })
        graphics.putString(x, y, text)
        graphics.clearModifiers()
    }

    /** Draws [text] on [row] so that its last column is [rightX]. */
    fun putText(
        row: Int,
        text: String,
        rightX: Int,
        fg: TextColor? = null,
        bg: TextColor? = null,
        bold: Boolean = false,
        underline: Boolean = false,
    ) = drawText(rightX - textWidth(text) + 1, row, text, fg, bg, bold, underline)

    /** Fills the [w] x [h] cells from ([x], [y]) with blanks on [color]. */
    fun clearRect(x: Int, y: Int, w: Int, h: Int, color: TextColor) {
        if (w <= 0 || h <= 0) return
        graphics.backgroundColor = color
        graphics.fillRectangle(TerminalPosition(x, y), TerminalSize(w, h), ' ')
    }

    /** [text] cut to [width] columns, its end replaced by an ellipsis when it had to be cut. */
    fun fitText(text: String, width: Int): String {
        if (width <= 0) return ""
        if (textWidth(text) <= width) return text
        val ellipsis = if (theme.ascii) "." else "…"
        return TerminalTextUtils.fitString(text, width - 1) + ellipsis
    }

    fun textWidth(text: String): Int = TerminalTextUtils.getColumnWidth(text)
}
