package app.renlevo.desktop.data

import app.renlevo.android.model.logs.LogEntry
import app.renlevo.android.model.logs.LogStore
import app.renlevo.android.model.logs.ReportFormatter
import java.io.File
import java.io.OutputStream
import java.io.PrintStream

/**
 * Taps System.out/System.err, buffers recent lines, writes reports to ~/Downloads.
 */
object ServerStore {
    /**
     * Cleared whenever the channel set becomes empty, so nothing recorded earlier survives
     * disabling all channels.
     */
    private val recorder = LogStore()
    private var captureInstalled = false

    /** Channels gated by the Logs toggles; the report contains only these. */
    @Volatile private var enabledChannels: Set<String> = emptySet()

    /** Optional user-entered title + note included at the top of the report. */
    @Volatile private var reportTitle: String? = null
    @Volatile private var reportNote: String? = null

    /** Set the channels to record; clears the buffer when disabling all. */
    fun setEnabledChannels(channels: Set<String>) {
        enabledChannels = channels
        if (channels.isEmpty()) recorder.clear()
    }

    /** Set the report title and note. */
    fun setReportInfo(title: String?, note: String?) {
        reportTitle = title
        reportNote = note
    }

    fun hasEnabledChannels(): Boolean = enabledChannels.isNotEmpty()

    /** Install stdout/stderr taps once (idempotent). */
    @Synchronized
    fun install() {
        if (captureInstalled) return
        // Set before wrapping: a second wrap would tee the already-wrapped streams and buffer
        // every line twice.
        captureInstalled = true
        System.setOut(wrapStream(System.out))
        System.setErr(wrapStream(System.err))
    }

    private fun wrapStream(original: PrintStream): PrintStream {
        // Each stream gets its own line buffer, so partial stdout and stderr lines never merge
        // into one entry.
        val buffer = StringBuilder()
        val tee = object : OutputStream() {
            override fun write(b: Int) {
                original.write(b)
                if (!hasEnabledChannels()) {
                    // Logs render nothing — drop the character so a line written
                    // before logging was disabled is never retained/parsed.
                    if (buffer.isNotEmpty()) buffer.setLength(0)
                    return
                }
                consume(b)
            }

            /** Adds one character to the current line; a newline records and resets it. */
            private fun consume(b: Int) {
                val c = (b and 0xFF).toChar()
                when {
                    c == '\n' -> {
                        recordLine(String(buffer.toString().toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
                        buffer.setLength(0)
                    }
                    // Carriage returns are dropped so CRLF output records the same line as LF
                    // output.
                    c == '\r' -> Unit
                    // Past 4000 bytes the rest of the line is discarded until the next
                    // newline; the line is truncated, not split.
                    buffer.length < 4000 -> buffer.append(c)
                }
            }

            override fun write(bytes: ByteArray, off: Int, len: Int) {
                original.write(bytes, off, len)
                if (!hasEnabledChannels()) {
                    if (buffer.isNotEmpty()) buffer.setLength(0) // see write(int)
                    return
                }
                for (i in off until off + len) {
                    consume(bytes[i].toInt())
                }
            }

            override fun flush() = original.flush()
        }
        // Autoflush passes println output straight through to the original stream.
        return PrintStream(tee, true, Charsets.UTF_8)
    }

    private fun recordLine(line: String) {
        // Blank or whitespace-only lines are never recorded.
        if (line.isBlank()) return
        val entry = LogEntry.parse(line)
        // Drop lines from a channel the user hasn't enabled; unrecognised lines are kept.
        if (entry != null && entry.channel !in enabledChannels) return
        // An unparsed line is stored with a null entry, keeping the raw text.
        recorder.add(System.currentTimeMillis(), entry, line)
    }

    /** Formats the report with section markers/descriptors and writes it to disk. */
    fun writeReport(version: String): File? {
        // One timestamp serves both the report body and the file name, so they match.
        val now = System.currentTimeMillis()
        val entries = recorder.entries()
        // With an empty buffer no file is written and the caller gets null.
        if (entries.isEmpty()) return null
        val versionLabel =
            "RenleVo Linux $version on ${System.getProperty("os.name")} " +
                "${System.getProperty("os.arch")}, Java ${System.getProperty("java.version")}"
        val channelsOn = LogEntry.all()
            .filter { it.channel in enabledChannels }
            .joinToString(", ") { it.describe() }
            .ifEmpty { "none" }
        val header = listOf(versionLabel, "Channels on: $channelsOn", "")
        val content = ReportFormatter.format(entries, now, reportTitle, reportNote, header, {
            it.channel in enabledChannels
        })
        val userHome = File(System.getProperty("user.home"))
        val downloads = File(userHome, "Downloads")
        // Falls back to the home folder when Downloads is missing; an existing file of the same
        // name is overwritten.
        val out = File(if (downloads.isDirectory) downloads else userHome, ReportFormatter.fileName(now))
        out.writeText(content)
        return out
    }
}
