package app.renlevo.android.model.logs

/**
 * A diagnostic channel: the lines the app writes under one of [tags] in brackets, such as
 * "[audio] resume: ...". [channel] is the key the Logs toggles store.
 */
enum class LogEntry(val channel: String, private val title: String, private val tags: Set<String>) {
    PLAYBACK(
        "playback",
        "Playback",
        setOf("audio", "prefetch", "sleep", "pause_fade", "eof_watchdog", "stream_recovery_seek", "shadow_failed", "shadow_skipped"),
    ),
    DOWNLOADS("downloads", "Downloads", setOf("download", "rekey")),
    ARTWORK("artwork", "Artwork", setOf("artwork", "cover")),
    SYNC("sync", "Scrobbling and sync", setOf("scrobble", "sync")),
    CAST("cast", "Casting", setOf("cast", "upnp"));

    /** The channel as the report lists it, e.g. "Playback (playback)". */
    fun describe(): String = "$title ($channel)"

    companion object {
        fun all(): List<LogEntry> = entries

        /**
         * The channel of [line] by the tag it starts with (case does not matter); null for a line
         * with no tag or a tag of no channel.
         */
        fun parse(line: String): LogEntry? {
            val text = line.trimStart()
            if (!text.startsWith("[")) return null
            val tag = text.substring(1).substringBefore(']', missingDelimiterValue = "").lowercase()
            if (tag.isEmpty()) return null
            return entries.firstOrNull { tag in it.tags }
        }
    }
}
