package app.renlevo.desktop.data

import app.renlevo.desktop.PlayedAtComparator
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The plays heard on this device, newest first: one JSON line per play in `plays.jsonl` in the
 * data folder, appended as each play passes the scrobble threshold.
 */
class RecordedPlayStore(private val file: Path = DataDirectories.dataDir().resolve("plays.jsonl")) {
    private val lock = Any()
    private val flow = MutableStateFlow(load())

    /** Every recorded play, newest first. */
    val plays: StateFlow<List<RecordedPlay>> = flow.asStateFlow()

    /** Adds [play] to the record; the file keeps it before the list shows it. */
    fun record(play: RecordedPlay) = synchronized(lock) {
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.writeString(
            file,
            json.encodeToString(RecordedPlay.serializer(), play) + "\n",
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
        )
        flow.value = (flow.value + play).sortedWith(PlayedAtComparator())
    }

    /** Reads the file; a line that does not parse (a write cut short) is left out. */
    private fun load(): List<RecordedPlay> {
        if (!Files.exists(file)) return emptyList()
        return runCatching { Files.readAllLines(file) }
            .onFailure { System.err.println("[RenleVo] could not read $file: ${it.message}") }
            .getOrDefault(emptyList())
            .mapNotNull { line ->
                line.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString(RecordedPlay.serializer(), it) }.getOrNull() }
            }
            .sortedWith(PlayedAtComparator())
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
