package app.renlevo.android.model.logs

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Turns buffered console lines into the text of a log report, and names its file. */
object ReportFormatter {
    private val clock = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    private val date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val fileStamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    private fun at(ms: Long, format: DateTimeFormatter): String =
        format.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

    /**
     * The report: the user's [title] and [note] when given, the [header] lines, when it was
     * written ([now]), then the log between section markers, one "time line" row per record.
     * A line of a channel [include] rejects is left out; untagged lines are always kept.
     */
    fun format(
        entries: List<LogStore.Record>,
        now: Long,
        title: String?,
        note: String?,
        header: List<String>,
        include: (LogEntry) -> Boolean,
    ): String {
        val kept = entries.filter { record -> record.entry?.let(include) ?: true }
        return buildString {
            title?.takeIf { it.isNotBlank() }?.let { appendLine("Title: ${it.trim()}") }
            note?.takeIf { it.isNotBlank() }?.let { appendLine("Note: ${it.trim()}"); appendLine() }
            header.forEach { appendLine(it) }
            appendLine("Written ${at(now, date)}")
            appendLine("== Log: ${kept.size} lines ==")
            kept.forEach { appendLine("${at(it.timeMs, clock)}  ${it.line}") }
            appendLine("== End of log ==")
        }
    }

    /** File name of a report written at [now], e.g. "RenleVo-log-20260316-101500.txt". */
    fun fileName(now: Long): String = "RenleVo-log-${at(now, fileStamp)}.txt"
}
