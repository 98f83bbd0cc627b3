package app.renlevo.android.model

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/** The play queue kept on disk between runs, as a [LocalSavedQueue]. */
object SavedQueueFile {
    private val json = Json { ignoreUnknownKeys = true }

    /** Writes the queue's window around [index] ([LocalSavedQueue.takeWindow]) in place of the last one. */
    fun write(path: Path, queue: List<Track>, index: Int, positionMs: Long) {
        val saved = LocalSavedQueue.takeWindow(queue, index, positionMs)
        Files.createDirectories(path.parent)
        val temp = path.resolveSibling(path.fileName.toString() + ".tmp")
        Files.writeString(temp, json.encodeToString(LocalSavedQueue.serializer(), saved))
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** The saved queue ready to resume, without radio streams; null when none was saved or it can't be read. */
    fun read(path: Path): LocalSavedQueue? = runCatching {
        if (!Files.exists(path)) return null
        json.decodeFromString(LocalSavedQueue.serializer(), Files.readString(path)).resumable().withoutLiveStreams()
    }.getOrNull()?.takeIf { it.tracks.isNotEmpty() }
}
