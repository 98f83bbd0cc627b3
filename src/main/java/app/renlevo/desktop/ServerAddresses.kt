package app.renlevo.desktop

/** The extra HTTP headers of a server as the server-addresses page edits them: one `Name: value` a line. */
object ServerAddresses {
    /** The headers of [text]; blank lines are skipped, null when a line has no name before its colon. */
    fun parseHeaders(text: String): Map<String, String>? {
        val headers = LinkedHashMap<String, String>()
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = line.substringBefore(':', missingDelimiterValue = "").trim()
            if (name.isEmpty()) return null
            headers[name] = line.substringAfter(':').trim()
        }
        return headers
    }

    /** [headers] one a line, as [parseHeaders] reads them. */
    fun formatHeaders(headers: Map<String, String>): String = headers.entries.joinToString("\n") { "${it.key}: ${it.value}" }
}
