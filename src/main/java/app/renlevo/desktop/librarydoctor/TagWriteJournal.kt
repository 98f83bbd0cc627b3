package app.renlevo.desktop.librarydoctor

import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The journal of every change the Library Doctor makes to the user's files, written before the
 * change. The file is a JSON array of [TagWriteJournalEntry]; each [append] rewrites it through a
 * synced temporary file and an atomic rename, so a crash leaves the previous complete journal.
 * Backed-up covers lie beside it.
 */
class TagWriteJournal(val file: Path) {

    /** The journal's file name, for instance "journal.json". */
    val fileName: String get() = file.fileName.toString()

    /** Every entry, oldest first; empty when there is no journal yet. */
    @Synchronized
    fun entries(): List<TagWriteJournalEntry> {
        if (!Files.exists(file)) return emptyList()
        return json.decodeFromString(serializer, Files.readString(file))
    }

    /** Adds [entry] and syncs the journal to disk before returning; throws when it can't. */
    @Synchronized
    fun append(entry: TagWriteJournalEntry) {
        val all = entries() + entry
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val temp = file.resolveSibling(".$fileName.tmp")
        FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
            .use { channel ->
                val buffer = java.nio.ByteBuffer.wrap(json.encodeToString(serializer, all).toByteArray(Charsets.UTF_8))
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
        private val serializer = ListSerializer(TagWriteJournalEntry.serializer())

        /** The stamp a new entry's `date` holds: the time it is written, ISO-8601 in UTC. */
        fun newId(): String = Instant.now().toString()
    }
}

/** The journal under the names its callers use. */
typealias WriteContext = TagWriteJournal
typealias WriteJournal = TagWriteJournal

/**
 * A sibling file the Library Doctor created (or, with [created] false, removed again): its size
 * and the SHA-256 of its bytes, so it is only taken away while it still holds them.
 */
@Serializable
data class LyricsFileJournalChange(
    val created: Boolean,
    val byteCount: Long,
    val sha256: String,
)

/**
 * An embedded front cover that was replaced or removed: where the old one was backed up (null
 * when there was none), its type, and the type and size of the new one (0 when it was removed).
 */
@Serializable
data class FrontCoverJournalChange(
    val oldCoverBackupPath: String?,
    val oldMimeType: String?,
    val newMimeType: String,
    val newByteCount: Long,
)
