package app.renlevo.android.model

/**
 * Where a word may be broken when it doesn't fit on its line. Breaks come after a hyphen or slash
 * the word already has, and between syllables of a run of letters: before the one consonant
 * between two vowels ("ba|by"), and after the first consonant of a longer run ("win|ter",
 * "chil|dren"). Letters that sound as one ("ch", "ck", "gh", "ph", "qu", "sh", "th", "wh") stay
 * together, and no piece is shorter than [minPiece] characters. Scripts without these vowels (CJK
 * among them) get no break points.
 */
class Hyphenator(private val minPiece: Int = 2) {

    /** [word] cut at its break points; joined together the pieces give [word] back. */
    fun hyphenate(word: String): List<String> {
        val breaks = sortedSetOf<Int>()
        for (i in 1 until word.length) {
            if (word[i - 1] in SEPARATORS && word[i] !in SEPARATORS) breaks.add(i)
        }
        // Syllable breaks inside each run of letters.
        var start = 0
        while (start < word.length) {
            if (!word[start].isLetter()) { start++; continue }
            var end = start
            while (end < word.length && word[end].isLetter()) end++
            syllableBreaks(word.substring(start, end)).forEach { breaks.add(start + it) }
            start = end
        }
        val pieces = ArrayList<String>()
        var from = 0
        for (at in breaks) {
            // A break that would leave a piece shorter than minPiece on either side is skipped.
            if (at - from < minPiece || word.length - at < minPiece) continue
            pieces.add(word.substring(from, at))
            from = at
        }
        pieces.add(word.substring(from))
        return pieces
    }

    /** Break offsets inside [letters]: one per consonant run that stands between two vowels. */
    private fun syllableBreaks(letters: String): List<Int> {
        val lower = letters.lowercase()
        val out = ArrayList<Int>()
        var i = 0
        while (i < lower.length && !isVowel(lower, i)) i++
        while (i < lower.length) {
            while (i < lower.length && isVowel(lower, i)) i++
            val runStart = i
            while (i < lower.length && !isVowel(lower, i)) i++
            // A consonant run at the end of the word has no vowel after it: no break.
            if (i >= lower.length) break
            val length = i - runStart
            out.add(
                when {
                    length == 1 -> runStart
                    // "mo|ther", "pick|le": a pair that sounds as one is not split.
                    lower.substring(runStart, runStart + 2) in DIGRAPHS -> if (length == 2) runStart else runStart + 2
                    else -> runStart + 1
                },
            )
        }
        return out
    }

    /** A vowel; "y" counts as one only after a consonant ("ry|thm", but "yes"). */
    private fun isVowel(lower: String, i: Int): Boolean {
        val c = lower[i]
        if (c == 'y') return i > 0 && lower[i - 1] !in VOWELS
        return c in VOWELS
    }

    companion object {
        private const val VOWELS = "aeiouàáâãäåæèéêëìíîïòóôõöøùúûüýÿœ"
        private const val SEPARATORS = "-/\u2010\u2013"
        private val DIGRAPHS = setOf("ch", "ck", "gh", "ph", "qu", "sh", "th", "wh")

        /** The break rules the lyrics and the terminal client wrap with. */
        val instance = Hyphenator()
    }
}
