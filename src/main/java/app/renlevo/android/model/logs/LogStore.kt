package app.renlevo.android.model.logs

/**
 * The most recent [capacity] console lines, oldest first. Safe to use from several threads: the
 * stdout and stderr taps both write here.
 */
class LogStore(private val capacity: Int = 5000) {
    /** One line as it was written at [timeMs]; [entry] is its channel, null for an untagged line. */
    data class Record(val timeMs: Long, val entry: LogEntry?, val line: String)

    private val records = ArrayDeque<Record>()

    /** Adds a line; past [capacity] the oldest one is dropped. */
    @Synchronized
    fun add(timeMs: Long, entry: LogEntry?, line: String) {
        if (records.size >= capacity) records.removeFirst()
        records.addLast(Record(timeMs, entry, line))
    }

    /** A copy of the buffered lines, oldest first. */
    @Synchronized
    fun entries(): List<Record> = records.toList()

    @Synchronized
    fun clear() = records.clear()
}
