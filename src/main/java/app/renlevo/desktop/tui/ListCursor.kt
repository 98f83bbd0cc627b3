package app.renlevo.desktop.tui

import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType

/** The selection of a scrolling list: moved by the arrow, page, Home and End keys, kept in view. */
internal class ListCursor {
    var selected = 0
        private set
    private var top = 0
    private var page = 10

    fun reset() {
        selected = 0
        top = 0
    }

    /** Moves the selection for [key] within [count] rows; false for other keys. */
    fun handleKey(key: KeyStroke, count: Int): Boolean {
        val target = when (key.keyType) {
            KeyType.ArrowUp -> selected - 1
            KeyType.ArrowDown -> selected + 1
            KeyType.PageUp -> selected - page
            KeyType.PageDown -> selected + page
            KeyType.Home -> 0
            KeyType.End -> count - 1
            else -> return false
        }
        selected = target.coerceIn(0, (count - 1).coerceAtLeast(0))
        return true
    }

    /**
     * Draws [count] rows in the [height] rows from ([x], [y]), scrolled so that the selection
     * shows: each row's label on the left and its detail, muted, on the right.
     */
    fun draw(screen: Screen, x: Int, y: Int, width: Int, height: Int, count: Int, row: (Int) -> Pair<String, String?>) {
        if (height <= 0) return
        page = height
        selected = selected.coerceIn(0, (count - 1).coerceAtLeast(0))
        if (selected < top) top = selected
        if (selected >= top + height) top = selected - height + 1
        top = top.coerceIn(0, (count - height).coerceAtLeast(0))
        val theme = screen.theme()
        val palette = theme.palette()
        for (i in 0 until minOf(height, count - top)) {
            val index = top + i
            val (label, detail) = row(index)
            val chosen = index == selected
            val ink = when {
                !chosen -> palette.title
                palette.accented -> palette.buttonText
                else -> theme.buttonBackground()
            }
            val fill = if (chosen && palette.accented) palette.highlight else null
            if (fill != null) screen.clearRect(x, y + i, width, 1, fill)
            val detailText = detail?.let { screen.fitText(it, width / 2) }.orEmpty()
            val labelWidth = width - 2 - (if (detailText.isEmpty()) 0 else screen.textWidth(detailText) + 2)
            screen.drawText(x + 1, y + i, screen.fitText(label, labelWidth), ink, fill, bold = chosen, underline = chosen && !palette.accented)
            if (detailText.isNotEmpty()) screen.putText(y + i, detailText, x + width - 2, if (chosen) ink else palette.muted, fill)
        }
    }
}
