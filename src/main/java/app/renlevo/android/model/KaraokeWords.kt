package app.renlevo.android.model

/**
 * One word of a lyric line for word-by-word highlighting: the characters [start] until [end] of
 * the line's text, sung from [startMs] until [endMs] (null: until the next word starts).
 */
data class KaraokeWordSpan(
    val start: Int,
    val end: Int,
    val startMs: Int,
    val endMs: Int? = null,
)

/** Words of a line: runs of characters without white space. */
private val WordPattern = Regex("\\S+")

/**
 * The word spans of [text] for [mode]: null for [KaraokeMode.LINE_ONLY] or a line without words.
 * With a [cue] line that carries word cues those timings are used; otherwise the line's time, from
 * [lineStartMs] to [nextStartMs], is shared out among the words by their length in characters.
 * Without a next line the words are given no end, so each one runs until the next word starts.
 */
fun karaokeWordSpans(
    text: String,
    cue: LyricCueLine?,
    lineStartMs: Long,
    nextStartMs: Long?,
    mode: KaraokeMode,
): List<KaraokeWordSpan>? {
    if (mode != KaraokeMode.WORD_BY_WORD) return null
    cue?.let { line -> cueWordSpans(line)?.let { return it } }
    val words = WordPattern.findAll(text).toList()
    if (words.isEmpty()) return null
    val start = lineStartMs.toInt()
    if (nextStartMs == null || nextStartMs <= lineStartMs) {
        // No known end: the words start one after another, 300 ms apart.
        return words.mapIndexed { i, m -> KaraokeWordSpan(m.range.first, m.range.last + 1, start + i * 300) }
    }
    val total = (nextStartMs - lineStartMs).toInt()
    val letters = words.sumOf { it.value.length }
    var sung = 0
    return words.map { m ->
        val from = start + (total.toLong() * sung / letters).toInt()
        sung += m.value.length
        val to = start + (total.toLong() * sung / letters).toInt()
        KaraokeWordSpan(m.range.first, m.range.last + 1, from, to)
    }
}

/**
 * The word spans of a cue line: each cue is found in the line's text in order, so the character
 * ranges index into [LyricCueLine.value]. Null when the line has no cues.
 */
fun cueWordSpans(cueLine: LyricCueLine): List<KaraokeWordSpan>? {
    if (cueLine.cues.isEmpty()) return null
    val text = cueLine.value
    var from = 0
    val spans = cueLine.cues.mapNotNull { cue ->
        val word = cue.value.trim()
        if (word.isEmpty()) return@mapNotNull null
        val at = text.indexOf(word, from)
        if (at < 0) return@mapNotNull null
        from = at + word.length
        KaraokeWordSpan(at, at + word.length, cue.startMs, cue.endMs)
    }
    return spans.ifEmpty { null }
}

/**
 * How far playback is through the rest that follows line [index] at [positionMs], 0 to 1; null
 * when no rest follows. A blank line is a rest until the next line starts; a sung line is followed
 * by a rest when the next line starts [Lyrics.INSTRUMENTAL_GAP_THRESHOLD_MS] or more after it.
 */
fun instrumentalProgress(lines: List<LyricLine>, index: Int, positionMs: Long): Float? {
    val line = lines.getOrNull(index) ?: return null
    val start = line.startMs ?: return null
    val next = lines.getOrNull(index + 1)?.startMs ?: return null
    val gap = next - start
    if (gap <= 0L) return null
    if (line.text.isNotBlank() && gap < Lyrics.INSTRUMENTAL_GAP_THRESHOLD_MS) return null
    return ((positionMs - start).toFloat() / gap).coerceIn(0f, 1f)
}

/** How lyric lines fade and blur by their distance from the active line. */
object LyricsLineDepth {
    /** Alpha lost per line of distance. */
    const val defaultFalloff: Float = 0.18f

    /** Alpha of line [index] while [activeIndex] is active: 1 for the active line, never below 0.25. */
    fun alpha(index: Int, activeIndex: Int, falloff: Float): Float {
        if (activeIndex < 0) return 1f
        val distance = kotlin.math.abs(index - activeIndex)
        return (1f - distance * falloff).coerceIn(0.25f, 1f)
    }

    /** Blur of line [index] in dp: 0 for the active line and when [enabled] is false, up to 3 dp. */
    fun blurDp(index: Int, activeIndex: Int, enabled: Boolean): Float {
        if (!enabled || activeIndex < 0) return 0f
        val distance = kotlin.math.abs(index - activeIndex)
        return (distance * 0.75f).coerceAtMost(3f)
    }
}

/** The scale a lyric line is drawn at. */
object LyricsLineScale {
    /**
     * The active line is drawn at full size; the others at the ratio of the inactive to the active
     * font size, times [inactiveFactor].
     */
    fun scaleFor(active: Boolean, activeFontSize: Float, inactiveFontSize: Float, inactiveFactor: Float): Float {
        if (active || activeFontSize <= 0f) return 1f
        return inactiveFontSize / activeFontSize * inactiveFactor
    }
}

/** The text scale of synced lyrics for the width they have. */
object LyricsTextScale {
    /** 1 at 360 dp and below, growing with the width up to 1.5 at 900 dp; larger sizes scale more. */
    fun forWidth(widthDp: Float, size: LyricsTextSize): Float {
        val base = 1f + ((widthDp - 360f) / 540f).coerceIn(0f, 1f) * 0.5f
        return when (size) {
            LyricsTextSize.SMALL -> base * 0.85f
            LyricsTextSize.DEFAULT -> base
            LyricsTextSize.LARGE -> base * 1.2f
        }
    }
}
