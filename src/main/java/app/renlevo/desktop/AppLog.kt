package app.renlevo.desktop

/**
 * Diagnostic lines on standard error, for following drags and drops. Off unless the environment
 * sets RENLEVO_DEBUG; [debug] lines (one per pointer move) only when it is "verbose".
 */
object AppLog {
    private val level: String? = System.getenv("RENLEVO_DEBUG")?.takeIf { it.isNotBlank() }

    fun info(message: String) {
        if (level != null) System.err.println("[RenleVo] $message")
    }

    /** Same as [info]. */
    fun log(message: String) = info(message)

    fun debug(message: String) {
        if (level == "verbose") System.err.println("[RenleVo] $message")
    }

    /** A dropped text in short: its length and first line, cut at 60 characters. */
    fun describe(text: String?): String {
        if (text == null) return "null"
        val first = text.lineSequence().firstOrNull().orEmpty()
        return "${text.length} chars \"${first.take(60)}\""
    }
}

/** What a drag carries as it starts. */
object TransferLog {
    fun dragStart(title: String, subtitle: String?, artworkUrl: String?) {
        AppLog.info("drag start \"$title\" subtitle=$subtitle art=${artworkUrl != null}")
    }
}
