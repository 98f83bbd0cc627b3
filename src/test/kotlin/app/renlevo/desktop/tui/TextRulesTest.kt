/*
 * Checks the text rules the terminal screens use. Hyphenator splits a word into syllables without
 * leaving a one-letter piece, and keeps the hyphen of a compound on the first part. wrapText
 * breaks a line at spaces first, then at syllables, then at any character. layoutLines places each
 * wrapped source line on the row right after the previous one.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.Hyphenator
import kotlin.test.Test
import kotlin.test.assertEquals

class TextRulesTest {

    @Test
    fun `words break between syllables, never into pieces of one letter`() {
        val hyphenator = Hyphenator.instance
        assertEquals(listOf("ba", "by"), hyphenator.hyphenate("baby"))
        assertEquals(listOf("win", "ter"), hyphenator.hyphenate("winter"))
        assertEquals(listOf("chil", "dren"), hyphenator.hyphenate("children"))
        assertEquals(listOf("mo", "ther"), hyphenator.hyphenate("mother"))
        assertEquals(listOf("well-", "known"), hyphenator.hyphenate("well-known"))
        // "about" stays whole, since any split would leave a single letter. Text with no syllable
        // rules, such as the Japanese word, comes back unchanged.
        assertEquals(listOf("about"), hyphenator.hyphenate("about"))
        assertEquals(listOf("東京タワー"), hyphenator.hyphenate("東京タワー"))
    }

    @Test
    fun `lines wrap at spaces, then at syllables, then anywhere`() {
        // Leading and trailing spaces are dropped before wrapping.
        assertEquals(listOf("a short line"), wrapText("  a short line ", 20))
        assertEquals(listOf("the quick", "brown fox"), wrapText("the quick brown fox", 10))
        // "sing a winter" is longer than 10, so "winter" splits between syllables and "win" fills
        // the first line to exactly 10.
        assertEquals(listOf("sing a win", "ter song"), wrapText("sing a winter song", 10))
        assertEquals(listOf("ab", "cdef", "ghij"), wrapText("abcdefghij", 4))
        // This word has no vowels, so there is no syllable break and it is cut every 4 characters.
        assertEquals(listOf("bcdf", "ghjk", "lm"), wrapText("bcdfghjklm", 4))
        assertEquals(listOf(""), wrapText("   ", 10))
        // A width of 0 leaves the text as it is.
        assertEquals(listOf("as is"), wrapText("as is", 0))
    }

    @Test
    fun `laid-out lines start on the row after the one before`() {
        val lines = layoutLines(listOf("the quick brown fox", "", "jumps"), 10)
        // The first line wraps into two segments on rows 0 and 1. The empty line still takes row 2
        // as one segment, and "jumps" goes on row 3.
        assertEquals(listOf(0 to 2, 2 to 1, 3 to 1), lines.map { it.row to it.segments.size })
        assertEquals(listOf(0, 1, 2), lines.map { it.index })
    }
}
