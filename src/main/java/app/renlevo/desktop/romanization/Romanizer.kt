package app.renlevo.desktop.romanization

/**
 * Latin transliteration of lyric lines for the lyrics' second line. It covers Japanese kana
 * (Hepburn), Korean Hangul (Revised Romanization, syllable by syllable), Cyrillic and Greek.
 * Characters of other scripts, Chinese characters among them, are kept as they are.
 */
object Romanizer {
    /** Line index to its romanized form, only for lines that contain a script romanized here. */
    fun romanize(lines: List<String>): Map<Int, String> = buildMap {
        lines.forEachIndexed { index, line ->
            val latin = romanizeLine(line)
            val hasScript = line.any { it in '\uAC00'..'\uD7A3' || isKana(it) || it in '\u0400'..'\u04FF' || it in '\u0370'..'\u03FF' }
            if (hasScript && latin != line && latin.isNotBlank()) put(index, latin)
        }
    }

    /** [line] with each run of kana, Hangul, Cyrillic or Greek written in Latin letters. */
    fun romanizeLine(line: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c in '\uAC00'..'\uD7A3' -> {
                    // A space between Hangul syllables and preceding Latin text is kept as written.
                    out.append(hangul(c))
                    i++
                }
                isKana(c) -> i = kana(line, i, out)
                c in '\u0400'..'\u04FF' -> {
                    val latin = CYRILLIC[c.lowercaseChar()] ?: c.toString()
                    out.append(if (c.isUpperCase()) latin.replaceFirstChar { it.uppercaseChar() } else latin)
                    i++
                }
                c in '\u0370'..'\u03FF' -> {
                    val latin = GREEK[c.lowercaseChar()] ?: c.toString()
                    out.append(if (c.isUpperCase()) latin.replaceFirstChar { it.uppercaseChar() } else latin)
                    i++
                }
                c == '\u3000' -> { out.append(' '); i++ }
                c == '\u3001' -> { out.append(", "); i++ }
                c == '\u3002' -> { out.append(". "); i++ }
                else -> { out.append(c); i++ }
            }
        }
        return out.toString().replace(Regex(" {2,}"), " ").trim()
    }

    private fun isKana(c: Char) = c in '\u3041'..'\u3096' || c in '\u30A1'..'\u30FA' || c == '\u30FC'

    /** Katakana folded to hiragana, so one table serves both. */
    private fun toHiragana(c: Char): Char = if (c in '\u30A1'..'\u30F6') c - 0x60 else c

    private fun kana(line: String, at: Int, out: StringBuilder): Int {
        val c = toHiragana(line[at])
        // The long-vowel mark repeats the last vowel written.
        if (c == '\u30FC') {
            out.lastOrNull { it in "aeiou" }?.let { out.append(it) }
            return at + 1
        }
        // The small tsu doubles the consonant that follows.
        if (c == 'っ') {
            val next = line.getOrNull(at + 1)?.let { toHiragana(it) }
            val following = next?.let { KANA[it.toString()] }
            if (following != null) out.append(if (following.startsWith("ch")) 't' else following[0])
            return at + 1
        }
        // A small ya/yu/yo combines with the syllable before it.
        val next = line.getOrNull(at + 1)?.let { toHiragana(it) }
        if (next != null) {
            KANA["$c$next"]?.let { out.append(it); return at + 2 }
        }
        out.append(KANA[c.toString()] ?: c.toString())
        return at + 1
    }

    private val KANA: Map<String, String> = run {
        val rows = listOf(
            "あいうえお" to listOf("a", "i", "u", "e", "o"),
            "かきくけこ" to listOf("ka", "ki", "ku", "ke", "ko"),
            "がぎぐげご" to listOf("ga", "gi", "gu", "ge", "go"),
            "さしすせそ" to listOf("sa", "shi", "su", "se", "so"),
            "ざじずぜぞ" to listOf("za", "ji", "zu", "ze", "zo"),
            "たちつてと" to listOf("ta", "chi", "tsu", "te", "to"),
            "だぢづでど" to listOf("da", "ji", "zu", "de", "do"),
            "なにぬねの" to listOf("na", "ni", "nu", "ne", "no"),
            "はひふへほ" to listOf("ha", "hi", "fu", "he", "ho"),
            "ばびぶべぼ" to listOf("ba", "bi", "bu", "be", "bo"),
            "ぱぴぷぺぽ" to listOf("pa", "pi", "pu", "pe", "po"),
            "まみむめも" to listOf("ma", "mi", "mu", "me", "mo"),
            "やゆよ" to listOf("ya", "yu", "yo"),
            "らりるれろ" to listOf("ra", "ri", "ru", "re", "ro"),
            "わをん" to listOf("wa", "o", "n"),
            "ぁぃぅぇぉ" to listOf("a", "i", "u", "e", "o"),
            "ゃゅょ" to listOf("ya", "yu", "yo"),
            "ゔ" to listOf("vu"),
        )
        val single = rows.flatMap { (kana, latin) -> kana.map { it.toString() }.zip(latin) }.toMap()
        val combined = mutableMapOf<String, String>()
        // Syllables ending in i combine with a small ya/yu/yo: き + ゃ = kya, し + ゃ = sha.
        for (base in "きぎしじちぢにひびぴみり") {
            val stem = single.getValue(base.toString()).dropLast(1)
            for ((small, vowel) in listOf('ゃ' to "a", 'ゅ' to "u", 'ょ' to "o")) {
                combined["$base$small"] = if (stem.endsWith("sh") || stem.endsWith("ch") || stem == "j") {
                    stem + vowel
                } else {
                    stem + "y" + vowel
                }
            }
        }
        single + combined
    }

    private val INITIALS = listOf("g", "kk", "n", "d", "tt", "r", "m", "b", "pp", "s", "ss", "", "j", "jj", "ch", "k", "t", "p", "h")
    private val VOWELS = listOf(
        "a", "ae", "ya", "yae", "eo", "e", "yeo", "ye", "o", "wa", "wae", "oe", "yo", "u", "wo", "we", "wi", "yu", "eu", "ui", "i",
    )
    private val FINALS = listOf(
        "", "k", "k", "k", "n", "n", "n", "t", "l", "k", "m", "l", "l", "l", "p", "l", "m", "p", "p", "t", "t", "ng", "t", "t", "k", "t", "p", "t",
    )

    /** One Hangul syllable, decomposed into its initial, vowel and final. */
    private fun hangul(c: Char): String {
        val code = c.code - 0xAC00
        val initial = code / (21 * 28)
        val vowel = (code % (21 * 28)) / 28
        val final = code % 28
        return INITIALS[initial] + VOWELS[vowel] + FINALS[final]
    }

    private val CYRILLIC: Map<Char, String> = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "yo", 'ж' to "zh",
        'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o",
        'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "kh", 'ц' to "ts",
        'ч' to "ch", 'ш' to "sh", 'щ' to "shch", 'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu",
        'я' to "ya", 'і' to "i", 'ї' to "yi", 'є' to "ye", 'ґ' to "g", 'ў' to "u", 'ј' to "j", 'љ' to "lj",
        'њ' to "nj", 'ћ' to "ć", 'ђ' to "đ", 'џ' to "dž",
    )

    private val GREEK: Map<Char, String> = mapOf(
        'α' to "a", 'ά' to "a", 'β' to "v", 'γ' to "g", 'δ' to "d", 'ε' to "e", 'έ' to "e", 'ζ' to "z",
        'η' to "i", 'ή' to "i", 'θ' to "th", 'ι' to "i", 'ί' to "i", 'ϊ' to "i", 'ΐ' to "i", 'κ' to "k",
        'λ' to "l", 'μ' to "m", 'ν' to "n", 'ξ' to "x", 'ο' to "o", 'ό' to "o", 'π' to "p", 'ρ' to "r",
        'σ' to "s", 'ς' to "s", 'τ' to "t", 'υ' to "y", 'ύ' to "y", 'ϋ' to "y", 'ΰ' to "y", 'φ' to "f",
        'χ' to "ch", 'ψ' to "ps", 'ω' to "o", 'ώ' to "o",
    )
}
