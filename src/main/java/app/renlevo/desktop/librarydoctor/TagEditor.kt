package app.renlevo.desktop.librarydoctor

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.util.UUID
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.TagTextField
import org.jaudiotagger.tag.mp4.Mp4Tag

/** File state captured before a write, checked again after the write. */
private class FileSnapshot(
    val size: Long,
    val modifiedTime: Long?,
    val flacMd5: ByteArray?,
    val audioBytes: ByteArray,
    val permissions: Set<PosixFilePermission>?,
)

/**
 * Reads and writes tags (and covers) on local audio files. Every mutating
 * call goes: validate the format → validate the request → snapshot the file
 * (size, FLAC checksum, audio-byte hash) → journal the change → modify a
 * temporary copy → verify it → replace the original. Any failure before the
 * replace deletes the temporary copy and leaves the original file untouched.
 */
object TagEditor {
    /** Allowed size drift, in megabytes, between a file and its rewritten copy. */
    const val MAX_COVER_MEGABYTES: Int = 8

    /**
     * Invoked once the temporary copy has been written but before it is
     * verified.
     */
    @Volatile
    internal var afterWriteHook: ((Path) -> Unit)? = null

    /**
     * Only the text after the last dot counts, so "live.set.flac" gives "flac"; a name with no dot
     * gives an empty extension.
     */
    private fun fileExtension(path: Path): String {
        val name = path.fileName.toString()
        val dot = name.lastIndexOf('.')
        return if (dot < 0) "" else name.substring(dot + 1)
    }

    /** Read the file's header and work out which audio format it really is. */
    fun detectFormat(path: Path): AudioFormat {
        if (!Files.isRegularFile(path)) throw LibraryDoctorErrors.FileNotFound(path.toString())
        val extension = fileExtension(path)
        val candidates = AudioFormat.formatsFor(extension)
        // codecNameFor either throws UnsupportedFile for a known but unsupported extension or
        // yields null, which falls through to UnknownExtension. The first candidate is used only
        // in error messages.
        val expected = candidates.firstOrNull()
            ?: AudioFormat.codecNameFor(extension)?.let { throw LibraryDoctorErrors.UnsupportedFile(it) }
            ?: throw LibraryDoctorErrors.UnknownExtension(extension)

        // Any failure reading the header is reported as ReadFailed, whatever its cause.
        val head = try {
            AudioContentHasher.readFileHead(path)
        } catch (_: Exception) {
            throw LibraryDoctorErrors.ReadFailed(path.toString())
        }
        when (val sniffed = AudioContentHasher.detectFormat(head)) {
            null -> throw LibraryDoctorErrors.FormatMismatch(expected, "an unknown format")
            is FormatSniffResult.UnrecognizedFormat ->
                throw LibraryDoctorErrors.UnsupportedFile(sniffed.reason)
            is FormatSniffResult.RecognizedFormat -> {
                // The sniffed content must be one of the formats the extension allows, so a
                // renamed file is rejected rather than parsed as the wrong format.
                if (sniffed.format !in candidates) {
                    throw LibraryDoctorErrors.FormatMismatch(expected, sniffed.format.displayName)
                }
                if (!sniffed.format.hasJaudiotaggerExt) {
                    throw LibraryDoctorErrors.UnsupportedFile(sniffed.format.displayName)
                }
                return sniffed.format
            }
        }
    }

    private fun requireWritableFormat(path: Path): AudioFormat {
        val format = detectFormat(path)
        if (!Files.isWritable(path)) throw LibraryDoctorErrors.NotWritable(path.toString())
        return format
    }

    private fun openAudioFile(path: Path, format: AudioFormat): AudioFile = try {
        AudioFileIO.readAs(path.toFile(), format.jaudiotaggerExt!!)
    } catch (e: LibraryDoctorErrors) {
        // Domain errors pass through unchanged; only other reader exceptions become
        // AudioOpenFailed.
        throw e
    } catch (_: Exception) {
        // Any reader failure is reported as an unreadable file.
        throw LibraryDoctorErrors.AudioOpenFailed(path.toString())
    }

    /** Read every supported tag field from a file, keyed by canonical field. */
    fun readTags(path: Path): Map<TagField, String> {
        val format = detectFormat(path)
        return TagAccessor.readAll(openAudioFile(path, format), format)
    }

    /** The raw MP4 release-date tag, if present and non-empty. */
    fun readReleaseDate(path: Path): String? {
        val format = detectFormat(path)
        // Only M4A is looked up; other formats return null without opening the file.
        if (format != AudioFormat.M4A) return null
        val tag = openAudioFile(path, format).tag as? Mp4Tag ?: return null
        val field = tag.fields.asSequence()
            .firstOrNull { it.id.equals("----:com.apple.iTunes:RELEASEDATE", ignoreCase = true) }
        return (field as? TagTextField)
            ?.content?.takeIf { it.isNotEmpty() }
    }

    private fun validateTags(format: AudioFormat, values: Map<TagField, String>) {
        // The first read-only field offered wins, then the first field the format can't hold.
        TagField.readOnly.firstOrNull { values[it] != null }
            ?.let { throw LibraryDoctorErrors.ReadOnlyField(it) }
        values.keys.firstOrNull { !TagAccessor.isSupported(format, it) }
            ?.let { throw LibraryDoctorErrors.UnsupportedFieldForFormat(format) }
    }

    /** Reject M4A writes where the year and release date disagree. */
    private fun checkReleaseYearMatch(format: AudioFormat, path: Path, values: Map<TagField, String>) {
        if (format != AudioFormat.M4A) return
        val year = values[TagField.YEAR]
        val releaseDate = values[TagField.RELEASE_DATE]
        // An empty year or date counts as absent. The comparison is exact, so year "2020" against
        // date "2020-05-01" is a conflict.
        if (!year.isNullOrEmpty() && !releaseDate.isNullOrEmpty() && year != releaseDate) {
            throw LibraryDoctorErrors.ReleaseYearConflict(path.toString())
        }
    }

    /**
     * Confirm the values written into the temp copy read back as offered and
     * the cleared fields are gone.
     */
    private fun verifyWrittenTags(
        file: AudioFile,
        format: AudioFormat,
        values: Map<TagField, String>,
        clear: Set<TagField>,
    ) {
        val readBack = TagAccessor.readAll(file, format)
        for ((field, value) in values) {
            // Both sides are normalized the same way, so only differences Normalizer keeps fail
            // verification.
            if (Normalizer.normalize(readBack[field]) != Normalizer.normalize(value)) {
                throw LibraryDoctorErrors.VerificationFailed(field)
            }
        }
        for (field in clear) {
            // Cleared fields are checked by presence, not value.
            if (TagAccessor.hasField(file, format, field)) {
                throw LibraryDoctorErrors.VerificationFailed(field)
            }
        }
    }

    /** The cover art a file carries, if any. */
    fun readCoverArt(path: Path): PictureData? {
        val format = detectFormat(path)
        return TagAccessor.readPicture(openAudioFile(path, format), format)
    }

    /** Write tags (and optionally remove fields) in one journaled, verified replace. */
    fun writeTags(
        path: Path,
        values: Map<TagField, String>,
        clearFields: Set<TagField>,
        operation: String,
        journal: TagWriteJournal,
    ): WriteResult {
        // These request checks run before the file is touched, so a bad request fails without any
        // disk access.
        TagField.readOnly.firstOrNull { values[it] != null }
            ?.let { throw LibraryDoctorErrors.ReadOnlyField(it) }
        // Only optional fields that aren't also being set can be cleared.
        clearFields.firstOrNull {
            // For example, clearing an optional field while also setting it, or clearing a
            // non-optional field, is rejected.
            !(it in TagField.clearable && values[it] == null)
        }?.let { throw LibraryDoctorErrors.FieldNotPresent(it) }

        val format = requireWritableFormat(path)
        // An M4A release date can't be cleared on its own.
        if (format == AudioFormat.M4A && TagField.RELEASE_DATE in clearFields) {
            throw LibraryDoctorErrors.FieldNotPresent(TagField.RELEASE_DATE)
        }
        validateTags(format, values)
        checkReleaseYearMatch(format, path, values)

        // Existing values drive three things: derived totals, skipping no-op clears, and the old
        // values in the journal.
        val existing = readTags(path)
        val normalizedValues = values.toMutableMap()

        // When a number is set without an explicit total and the file already
        // has a total, the existing total is carried into the write unless the
        // two already agree. An explicit total is kept untouched.
        for ((numberField, totalField) in listOf(
            TagField.TRACK_NUMBER to TagField.TRACK_TOTAL,
            TagField.DISC_NUMBER to TagField.DISC_TOTAL,
        )) {
            if (normalizedValues[totalField] != null) continue
            val numberValue = normalizedValues[numberField] ?: continue
            val number = Normalizer.parseNumber(numberValue) ?: continue
            val existingTotal = existing[totalField] ?: continue
            // For example, number "3" with an existing total " 12 " trims to 12, which is not 3,
            // so the total "12" is written again. A file with no total never gains one.
            if (existingTotal.trim().toIntOrNull() != number) {
                normalizedValues[totalField] = existingTotal.trim()
            }
        }

        // Only clear fields that actually have a value, so a no-op clear
        // doesn't force a needless rewrite.
        val willClear = clearFields.filter { existing[it] != null }.toSet()
        // With nothing to change, no snapshot is taken and no journal entry is written.
        if (normalizedValues.isEmpty() && willClear.isEmpty()) return WriteResult.empty()

        // A null old value records that the field had no value before the write.
        val oldValues = normalizedValues.keys.associateWith { existing[it] }
            .mapValues { (_, v) -> v } +
            willClear.associateWith { existing[it] }

        // The snapshot comes before the journal entry so the entry holds the pre-write size and
        // modification time.
        val snapshot = buildSnapshot(path, format)
        // The journal is appended before any file is created; if the append fails, JournalFailed
        // aborts with the file unchanged.
        recordJournal(
            journal,
            TagWriteJournalEntry(
                date = TagWriteJournal.newId(),
                correctionID = operation,
                filePath = path.toString(),
                oldValues = oldValues,
                newValues = normalizedValues,
                fileSize = snapshot.size,
                fileModified = snapshot.modifiedTime,
                clearedFields = willClear.takeIf { it.isNotEmpty() }?.sortedBy { it.name },
            ),
        )

        // The tolerance is 8 × 1024 × 1024 = 8,388,608 bytes.
        val newSize = replaceFileSafely(
            path,
            format,
            snapshot,
            MAX_COVER_MEGABYTES * 1024L * 1024L,
            write = { TagAccessor.writeFields(it, format, normalizedValues, willClear) },
            verify = { verifyWrittenTags(it, format, normalizedValues, willClear) },
        )
        // The result reports the written values, including any totals derived above.
        return WriteResult(normalizedValues, snapshot.size, newSize, removedFields = willClear)
    }

    fun writeTagsWithLabel(
        path: Path,
        values: Map<TagField, String>,
        clearFields: Set<TagField>,
        operation: String,
        journal: TagWriteJournal,
        label: String,
    ): WriteResult {
        TagField.readOnly.firstOrNull { values[it] != null }
            ?.let { throw LibraryDoctorErrors.ReadOnlyField(it) }
        clearFields.firstOrNull {
            !(it !in TagField.readOnly && values[it] == null)
        }?.let { throw LibraryDoctorErrors.FieldNotPresent(it) }

        val format = requireWritableFormat(path)
        validateTags(format, values)
        checkReleaseYearMatch(format, path, values)

        val existing = readTags(path)
        val willClear = clearFields.filter { existing[it] != null }.toSet()

        // On M4A, the year or release date can't be cleared while either of
        // them is also being set.
        val yearFields = setOf(TagField.YEAR, TagField.RELEASE_DATE)
        // The rejection names the first year field being cleared.
        if (format == AudioFormat.M4A &&
            willClear.any { it in yearFields } &&
            values.keys.any { it in yearFields }
        ) {
            throw LibraryDoctorErrors.FieldNotPresent(
                willClear.first { it in yearFields },
            )
        }

        // Unlike writeTags, no totals are derived here; values are journaled and written exactly
        // as given.
        if (values.isEmpty() && willClear.isEmpty()) return WriteResult.empty()

        val oldValues = values.keys.associateWith { existing[it] }.mapValues { (_, v) -> v } +
            willClear.associateWith { existing[it] }
        val snapshot = buildSnapshot(path, format)
        recordJournal(
            journal,
            TagWriteJournalEntry(
                date = TagWriteJournal.newId(),
                correctionID = operation,
                filePath = path.toString(),
                oldValues = oldValues,
                newValues = values,
                fileSize = snapshot.size,
                fileModified = snapshot.modifiedTime,
                clearedFields = willClear.takeIf { it.isNotEmpty() }?.sortedBy { it.name },
                restoreOf = label,
            ),
        )

        val newSize = replaceFileSafely(
            path,
            format,
            snapshot,
            MAX_COVER_MEGABYTES * 1024L * 1024L,
            write = { TagAccessor.writeFields(it, format, values, willClear) },
            verify = { verifyWrittenTags(it, format, values, willClear) },
        )
        return WriteResult(values, snapshot.size, newSize, removedFields = willClear)
    }

    /** Replace (or add) the file's cover art. */
    fun writeCoverArt(
        path: Path,
        bytes: ByteArray,
        mimeType: String,
        operation: String,
        journal: TagWriteJournal,
        label: String? = null,
    ): WriteResult {
        // A non-empty JPEG or PNG is required; both an empty body and another MIME type raise
        // EmptyCover.
        if (bytes.isEmpty() || (mimeType != "image/jpeg" && mimeType != "image/png")) {
            throw LibraryDoctorErrors.EmptyCover
        }
        val format = requireWritableFormat(path)
        val existing = readCoverArt(path)
        val snapshot = buildSnapshot(path, format)
        // The old cover is saved before the journal entry so the entry can point at it. With no
        // existing cover, no backup is written and the entry's path is null.
        val backup = try {
            existing?.let { writeCoverFile(journal, it) }
        } catch (e: Exception) {
            throw LibraryDoctorErrors.JournalFailed(e.message ?: e::class.java.simpleName)
        }
        recordJournal(
            journal,
            TagWriteJournalEntry(
                date = TagWriteJournal.newId(),
                correctionID = operation,
                filePath = path.toString(),
                oldValues = emptyMap(),
                newValues = emptyMap(),
                fileSize = snapshot.size,
                fileModified = snapshot.modifiedTime,
                frontCoverChange = FrontCoverJournalChange(
                    oldCoverBackupPath = backup?.toString(),
                    oldMimeType = existing?.mimeType,
                    newMimeType = mimeType,
                    newByteCount = bytes.size.toLong(),
                ),
                restoreOf = label,
            ),
        )
        val newSize = replaceFileSafely(
            path,
            format,
            snapshot,
            MAX_COVER_MEGABYTES * 1024L * 1024L + bytes.size + (existing?.data?.size ?: 0),
            write = { TagAccessor.writeCover(it, format, bytes, mimeType) },
            verify = { checkCoverMatches(format, bytes, it) },
        )
        return WriteResult(emptyMap(), snapshot.size, newSize)
    }

    /** Remove the file's cover art. */
    fun clearCoverArt(
        path: Path,
        operation: String,
        journal: TagWriteJournal,
        label: String,
    ): WriteResult {
        val format = requireWritableFormat(path)
        // Without a cover there is nothing to remove: no backup, no journal entry.
        val existing = readCoverArt(path) ?: return WriteResult.empty()
        val snapshot = buildSnapshot(path, format)
        val backup = try {
            writeCoverFile(journal, existing)
        } catch (e: Exception) {
            throw LibraryDoctorErrors.JournalFailed(e.message ?: e::class.java.simpleName)
        }
        recordJournal(
            journal,
            TagWriteJournalEntry(
                date = TagWriteJournal.newId(),
                correctionID = operation,
                filePath = path.toString(),
                oldValues = emptyMap(),
                newValues = emptyMap(),
                fileSize = snapshot.size,
                fileModified = snapshot.modifiedTime,
                frontCoverChange = FrontCoverJournalChange(
                    oldCoverBackupPath = backup.toString(),
                    oldMimeType = existing.mimeType,
                    newMimeType = "",
                    newByteCount = 0,
                ),
                restoreOf = label,
            ),
        )
        val newSize = replaceFileSafely(
            path,
            format,
            snapshot,
            MAX_COVER_MEGABYTES * 1024L * 1024L + existing.data.size,
            write = { TagAccessor.clearArtwork(it, format) },
            verify = { checkCoverDiffers(format, existing, it) },
        )
        return WriteResult(emptyMap(), snapshot.size, newSize)
    }

    /** Capture everything we check against after the write. */
    private fun buildSnapshot(path: Path, format: AudioFormat): FileSnapshot {
        // A size of -1 disables the size check in replaceFileSafely.
        val size = runCatching { Files.size(path) }.getOrDefault(-1L)
        val modified = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrNull()
        val flacMd5 = if (format == AudioFormat.FLAC) {
            AudioContentHasher.extractFlacStreamInfo(AudioContentHasher.readFileHead(path))
        } else null
        // If the audio hash can't be computed, the write aborts here, before the journal entry.
        val audioBytes = runCatching { AudioContentHasher.computeHash(path, format) }.getOrNull()
            ?: throw LibraryDoctorErrors.NoAudioData(path.toString())
        // This is null where POSIX permissions aren't available; the restore step is then skipped.
        val perms = runCatching { Files.getPosixFilePermissions(path) }.getOrNull()
        return FileSnapshot(size, modified, flacMd5, audioBytes, perms)
    }

    /** Surface a journal-append failure as an error rather than ignoring it. */
    private fun recordJournal(journal: TagWriteJournal, entry: TagWriteJournalEntry) {
        try {
            journal.append(entry)
        } catch (e: Exception) {
            throw LibraryDoctorErrors.JournalFailed(e.message ?: e::class.java.simpleName)
        }
    }

    private fun writeCoverFile(journal: TagWriteJournal, picture: PictureData): Path {
        // Any MIME type other than PNG gets a "jpg" extension.
        val ext = if (picture.mimeType == "image/png") "png" else "jpg"
        val base = journal.fileName.removeSuffix(".json")
        // The backup sits beside the journal, so "tags.json" gives "tags.cover-<uuid>.jpg". The
        // UUID keeps backups of repeated edits distinct.
        val file = journal.file.resolveSibling("$base.cover-${UUID.randomUUID()}.$ext")
        // The journal's folder is made with its first entry, which comes after this backup.
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        Files.write(file, picture.data)
        return file
    }

    /**
     * Edit a temporary copy of [path], verify it, then move it over the
     * original. Any failure before the move deletes the temporary copy and
     * leaves the original untouched.
     */
    private fun replaceFileSafely(
        path: Path,
        format: AudioFormat,
        snapshot: FileSnapshot,
        sizeTolerance: Long,
        write: (AudioFile) -> Unit,
        verify: (AudioFile) -> Unit,
    ): Long {
        // The leading dot and the sibling location keep the copy on the original's filesystem, so
        // the final rename can be atomic. The UUID keeps concurrent writes apart.
        val temp = path.resolveSibling(".${path.fileName}.renlevo-${UUID.randomUUID()}.tmp")
        return try {
            try {
                // Only the copy is opened for writing; the original is read and then replaced as a
                // whole.
                Files.copy(path, temp, StandardCopyOption.COPY_ATTRIBUTES)
                val tempFile = openAudioFile(temp, format)
                write(tempFile)
                AudioFileIO.write(tempFile)
                afterWriteHook?.invoke(temp)
            } catch (e: LibraryDoctorErrors) {
                // Domain errors keep their own reason instead of becoming NotWritable.
                throw e
            } catch (_: Exception) {
                // Any other write failure is reported as an unwritable file.
                throw LibraryDoctorErrors.NotWritable(path.toString())
            }

            val newSize = Files.size(temp)
            // For example, with the 8,388,608-byte tolerance, a 30,000,000-byte file rewritten to
            // 38,500,000 bytes drifts by 8,500,000 and is rejected.
            if (snapshot.size >= 0 && kotlin.math.abs(newSize - snapshot.size) > sizeTolerance) {
                throw LibraryDoctorErrors.SizeMismatch(snapshot.size, newSize)
            }
            // A tag rewrite must leave the checksum from the FLAC header unchanged. The check runs
            // only when the original had one to compare against.
            if (format == AudioFormat.FLAC && snapshot.flacMd5 != null) {
                val newMd5 = AudioContentHasher.extractFlacStreamInfo(AudioContentHasher.readFileHead(temp))
                if (newMd5 == null || !newMd5.contentEquals(snapshot.flacMd5)) {
                    throw LibraryDoctorErrors.FlacChecksumMismatch(path.toString())
                }
            }
            // The audio bytes must hash identically; a hash that can't be computed counts as a
            // mismatch.
            val newAudio = runCatching { AudioContentHasher.computeHash(temp, format) }.getOrNull()
            if (newAudio == null || !newAudio.contentEquals(snapshot.audioBytes)) {
                throw LibraryDoctorErrors.AudioChecksumMismatch(path.toString())
            }
            // The copy is reopened from disk, so verification sees what was actually written.
            verify(openAudioFile(temp, format))

            // Commit by an atomic rename, falling back to a plain replace where
            // ATOMIC_MOVE isn't supported.
            try {
                try {
                    Files.move(
                        temp,
                        path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
                }
            } catch (_: IOException) {
                throw LibraryDoctorErrors.NotWritable(path.toString())
            }

            // Best effort: restore the original permissions and stamp the
            // modification time.
            snapshot.permissions?.let { runCatching { Files.setPosixFilePermissions(path, it) } }
            runCatching { Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis())) }
            newSize
        } finally {
            // After a successful move the temp path no longer exists, so this does nothing.
            // Otherwise it removes the copy. Cleanup errors are swallowed so they don't replace
            // the error being thrown.
            runCatching { Files.deleteIfExists(temp) }
        }
    }

    private fun checkCoverMatches(format: AudioFormat, bytes: ByteArray, file: AudioFile) {
        val picture = TagAccessor.readPicture(file, format)
        // Verification needs byte-for-byte equality with the offered image.
        if (picture == null || !picture.data.contentEquals(bytes)) {
            throw LibraryDoctorErrors.VerificationFailed(TagField.ALBUM)
        }
    }

    private fun checkCoverDiffers(format: AudioFormat, picture: PictureData, file: AudioFile) {
        val current = TagAccessor.readPicture(file, format)
        // Verification passes when no picture remains or its bytes differ from the removed one.
        if (current != null && current.data.contentEquals(picture.data)) {
            throw LibraryDoctorErrors.VerificationFailed(TagField.ALBUM)
        }
    }
}
