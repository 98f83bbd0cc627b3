/*
 * Creates an .lrc lyrics file beside an audio file and can undo it, journaling each step through
 * WriteContext. Writing checks that the target is the audio file's same-named sibling, refuses if
 * the name exists in any letter case, journals the size and SHA-256 of the exact bytes, then
 * creates the file. Rollback deletes the file only while its size and hash still match, journaling
 * the removal first.
 */
package app.renlevo.desktop.librarydoctor

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/**
 * Journaled sibling `.lrc` writes and their rollback.
 *
 * A created lyrics file is journaled as its own change (created, byte count, sha256 of the written bytes).
 */
object LyricsFiles {
    /**
     * Replaces everything after the last dot with lrc, so "a/song.flac" becomes "a/song.lrc",
     * while "track" becomes "track.lrc".
     */
    fun lyricsPathFor(audioPath: String): String {
        val dot = audioPath.lastIndexOf('.')
        return if (dot < 0) {
            "$audioPath.lrc"
        } else {
            "${audioPath.substring(0, dot)}.lrc"
        }
    }

    fun containsSidecarName(audioFileName: String, siblingNames: List<String>): Boolean {
        // Both names are lowercased, so a sibling "Song.LRC" counts as present for "song.flac".
        val expected = lyricsPathFor(audioFileName).lowercase()
        return siblingNames.any { it.lowercase() == expected }
    }

    fun toLyricsBytes(text: String): ByteArray {
        // CRLF and lone CR become LF, trailing whitespace is dropped and one newline is added, so
        // "a\r\nb \r\n" gives "a\nb\n" and blank text gives a single newline.
        val normalized = text.replace("\r\n", "\n").replace("\r", "\n")
        return (normalized.trimEnd() + "\n").toByteArray(Charsets.UTF_8)
    }

    fun sha256Hex(bytes: ByteArray): String {
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * Creates a sibling `.lrc`, while an `.lrc` whose name DIFFERS ONLY IN CASE counts as present.
     */
    fun writeSidecarLyrics(
        target: Path,
        contents: String,
        audioPath: Path,
        correctionID: String,
        journal: WriteContext,
    ) {
        val parent = target.toAbsolutePath().normalize().parent
        val audio = audioPath.toAbsolutePath().normalize()
        // Rejects a target that is the audio file itself, sits in another directory, or is not
        // named exactly as lyricsPathFor derives, with case counting.
        if (
            target.toAbsolutePath().normalize() == audio ||
            parent != audio.parent ||
            target.fileName.toString() != lyricsPathFor(audioPath.fileName.toString())
        ) {
            throw LyricsWriteException.NotLyricsFileException
        }

        // If the directory cannot be listed, the case-insensitive scan finds nothing and only the
        // exact-name check below applies.
        val siblings = try {
            Files.list(parent).use { stream -> stream.map { it.fileName.toString() }.toList() }
        } catch (e: Throwable) {
            emptyList()
        }
        if (Files.exists(target) || containsSidecarName(audioPath.fileName.toString(), siblings)) {
            throw LyricsWriteException.AlreadyExistsException
        }

        // Computed once so the journaled size and hash describe exactly the bytes written below.
        val bytes = toLyricsBytes(contents)
        try {
            // The creation is journaled before the file exists, so if the append throws, nothing
            // is written.
            journal.append(
                TagWriteJournalEntry(
                    date = WriteContext.newId(),
                    correctionID = correctionID,
                    filePath = target.toString(),
                    oldValues = emptyMap(),
                    newValues = emptyMap(),
                    fileSize = 0L,
                    null,
                    lyricsFile = LyricsFileJournalChange(
                        created = true,
                        byteCount = bytes.size.toLong(),
                        sha256 = sha256Hex(bytes),
                    ),
                ),
            )
        } catch (e: Exception) {
            throw LibraryDoctorErrors.JournalFailed(e.message ?: e::class.java.simpleName)
        }

        try {
            // CREATE_NEW makes the open fail if the file appeared after the checks above, and that
            // failure is reported as AlreadyExistsException.
            FileChannel.open(
                target,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            ).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                // One write call may take only part of the buffer, so writing repeats until
                // nothing remains.
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
        } catch (e: FileAlreadyExistsException) {
            throw LyricsWriteException.AlreadyExistsException
        }
    }

    /** Deletes a journaled lyrics sidecar only when its current bytes match what we wrote. */
    fun rollbackLyricsFile(
        entry: TagWriteJournalEntry,
        correctionID: String,
        journal: WriteContext,
    ): RestoreOutcome {
        // Only entries that carry a lyrics change, name a file ending exactly in .lrc and record a
        // creation can be undone; anything else is a Conflict.
        val change = entry.lyricsFile ?: return RestoreOutcome.Conflict
        val target = Paths.get(entry.filePath)
        if (!target.fileName.toString().endsWith(".lrc")) return RestoreOutcome.Conflict
        if (!change.created) return RestoreOutcome.Conflict

        return try {
            // A file that is already gone yields Missing without adding to the journal.
            if (!Files.exists(target)) return RestoreOutcome.Missing
            val current = Files.readAllBytes(target)
            // A file whose size or hash differs from the journaled creation has changed since, so
            // it is left in place.
            if (
                current.size.toLong() != change.byteCount ||
                sha256Hex(current) != change.sha256
            ) {
                RestoreOutcome.Conflict
            } else {
                // The deletion is journaled before the delete, linked to this rollback through
                // restoreOf. created=false marks it as a removal.
                journal.append(
                    TagWriteJournalEntry(
                        date = WriteContext.newId(),
                        correctionID = entry.correctionID,
                        filePath = entry.filePath,
                        oldValues = emptyMap(),
                        newValues = emptyMap(),
                        fileSize = change.byteCount,
                        null,
                        restoreOf = correctionID,
                        lyricsFile = LyricsFileJournalChange(
                            created = false,
                            byteCount = change.byteCount,
                            sha256 = change.sha256,
                        ),
                    ),
                )
                Files.delete(target)
                RestoreOutcome.Restored
            }
        } catch (e: Exception) {
            // Any exception from reading, journaling or deleting becomes Failed, carrying its
            // message or, when there is none, the exception's class name.
            RestoreOutcome.Failed(e.message ?: e::class.java.simpleName)
        }
    }
}
