package app.renlevo.desktop.tui

import app.renlevo.android.model.Hyphenator

/*
 * Greedy word-wrap that breaks words which don't fit on a line at the
 * break points from [Hyphenator], falling back to a literal character
 * break only when a piece is itself wider than the column.
 *
 * Pure (no Screen dependency).
 */

/** Wrap [s] to fit [width] columns. Never returns an empty list --
 * an empty/blank input yields [""]. A non-positive [width] returns [s]
 * unchanged. */
fun wrapText(s: String, width: Int): List<String> {
    if (width <= 0) return listOf(s)
    val trimmed = s.trim()
    if (trimmed.isEmpty()) return listOf("")
    if (trimmed.length <= width) return listOf(trimmed)

    val out = ArrayList<String>()
    var cur = StringBuilder()

    // Splitting on single spaces and dropping empty tokens collapses runs of spaces. Tabs and
    // newlines stay inside tokens.
    for (token in trimmed.split(' ').filter { it.isNotEmpty() }) {
        if (cur.isEmpty() && token.length <= width) {
            cur.append(token)
            continue
        }
        if (cur.isNotEmpty() && cur.length + 1 + token.length <= width) {
            cur.append(' ').append(token)
            continue
        }

        var first = true
        for (piece in Hyphenator.instance.hyphenate(token)) {
            // Only a word's first piece is separated from the line by a space. Later pieces join
            // directly because they belong to the same word.
            val sep = if (first && cur.isNotEmpty()) 1 else 0
            if (cur.isNotEmpty() && cur.length + sep + piece.length > width) {
                out.add(cur.toString())
                cur = StringBuilder()
            }
            // Still too wide on its own (a single syllable, or a
            // token with no valid break point): hard-break it.
            var remaining = piece
            while (remaining.length > width) {
                if (cur.isNotEmpty()) {
                    out.add(cur.toString())
                    cur = StringBuilder()
                }
                // For example, width 4 and "abcdefghij" emit "abcd" and "efgh" and carry "ij"
                // forward.
                out.add(remaining.take(width))
                remaining = remaining.drop(width)
            }
            if (remaining.isNotEmpty()) {
                if (first && cur.isNotEmpty()) cur.append(' ')
                cur.append(remaining)
            }
            first = false
        }
    }

    if (cur.isNotEmpty()) out.add(cur.toString())
    return if (out.isEmpty()) listOf("") else out
}

/**
 * Lay out [lines] for [width] columns. Returns one [WrappedLine] per
 * input lyric line, each carrying its starting display row.
 */
fun layoutLines(lines: List<String>, width: Int): List<WrappedLine> {
    var row = 0
    return lines.mapIndexed { i, source ->
        val segments = wrapText(source, width)
        // Start rows accumulate. Lines that wrap to 2 and 1 segments start at rows 0 and 2.
        WrappedLine(i, row, segments).also { row += segments.size }
    }
}
