package app.renlevo.android.model

/** Text search in stored lyrics. */
object LyricsLookup {
    /** The first line of [lyrics] that contains [query], ignoring case, trimmed; null when none does. */
    fun findLine(lyrics: Lyrics?, query: String): String? {
        if (lyrics == null || query.isBlank()) return null
        // Plain lines first; lyrics with only word-timed lines are searched there.
        val texts = lyrics.rawLines.map { it.text } + lyrics.rawCueLines.map { it.value }
        return texts.firstOrNull { it.contains(query, ignoreCase = true) }?.trim()
    }
}
