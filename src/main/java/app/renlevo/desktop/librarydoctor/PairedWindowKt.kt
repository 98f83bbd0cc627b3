package app.renlevo.desktop.librarydoctor

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale

/** Backup-restore-path helpers. */
object PairedWindowKt {
    /** Most-recent-first restore over [entries]: for each, route to
     *  [restoreEntry]'s per-kind branch (cover / lyrics / front-cover /
     *  plain tags), under the shared path filter. */
    fun restoreEntries(
        entries: List<TagWriteJournalEntry>,
        writeJournalScanID: String,
        backupDestination: Path?,
        journal: WriteJournal,
    ): List<TagWriteRestoreResult> =
        entries.asReversed().map { entry ->
            TagWriteRestoreResult(entry.filePath, entry.correctionID,
                restoreEntry(entry, writeJournalScanID, backupDestination, journal))
        }

    /** Whether [filePath] lies under [backupDestination]. */
    fun isUnderPath(filePath: String, backupDestination: Path?): Boolean {
        // No destination means nothing is under it, so every entry ends as Skipped.
        if (backupDestination == null) return false
        val root = backupDestination.toAbsolutePath().normalize().toString()
        // The trailing separator stops sibling prefixes matching: root /music/lib accepts
        // /music/lib/a.flac but not /music/library/a.flac.
        val prefix = if (root.endsWith("/") || root.endsWith("\\")) root else root + File.separator
        val file = Paths.get(filePath).toAbsolutePath().normalize().toString()
        return file.startsWith(prefix)
    }

    /** One entry's conflict-gated restore.  Cover / lyric kinds route
     *  to their sibling-file restorers; plain/front-cover kinds
     *  read-compare-write back the recorded old values. */
    private fun restoreEntry(
        entry: TagWriteJournalEntry,
        writeJournalScanID: String,
        backupDestination: Path?,
        journal: WriteJournal,
    ): RestoreOutcome {
        if (!isUnderPath(entry.filePath, backupDestination)) return RestoreOutcome.Skipped
        // Cover entries are checked before lyrics ones, so an entry carrying both goes to
        // CoverRestorer.
        if (entry.coverFile != null) return CoverRestorer.restore(entry, writeJournalScanID, journal)
        if (entry.lyricsFile != null) return LyricsRestorer.restore(entry, writeJournalScanID, journal)
        val url = Paths.get(entry.filePath)
        if (!Files.exists(url)) return RestoreOutcome.Missing
        try {
            // Front-cover change first; falls back to the plain tag
            // restore when it yields no outcome.
            entry.frontCoverChange?.let { change ->
                restoreFrontCover(change, entry, url, writeJournalScanID, journal)
                    ?.let { return it }
            }
            // Only reached without a front-cover change, since restoreFrontCover returns a
            // non-null outcome or throws.
            return restoreTagsOnly(entry, url, writeJournalScanID, journal)
        } catch (failure: TagReadFailure) {
            // Caught before the generic Exception so an unreadable file reports Missing, not
            // Failed.
            return RestoreOutcome.Missing
        } catch (error: Exception) {
            return RestoreOutcome.Failed(error.message ?: error.javaClass.simpleName)
        }
    }

    /** Plain/front-cover restore: current file values must equal the
     *  entry's successful-change NEW values (else Conflict); write back
     *  the recorded OLD values (new-only fields cleared). */
    private fun restoreTagsOnly(
        entry: TagWriteJournalEntry, url: Path,
        writeJournalScanID: String, journal: WriteJournal,
    ): RestoreOutcome {
        val current = TagEditor.readTags(url)
        for ((field, newValue) in entry.newValues) {
            val cur = Normalizer.normalize(current[field])
            if (cur != Normalizer.normalize(newValue)) return RestoreOutcome.Conflict
        }
        // Cleared fields must still be absent, else Conflict.
        for (field in (entry.clearedFields ?: emptyList())) {
            // Raw check: any non-null value counts, even one the normalizer would reduce to null.
            if (current[field] != null) return RestoreOutcome.Conflict
        }
        val restore = mutableMapOf<TagField, String>()
        val clear = mutableSetOf<TagField>()
        for (field in entry.newValues.keys + (entry.clearedFields ?: emptyList())) {
            // Read-only fields still took part in the conflict checks above; they are just never
            // written.
            if (field in TagField.readOnly) continue
            val old = entry.oldValues[field]
            // An old value that normalizes to null is cleared rather than written back.
            if (old != null && Normalizer.normalize(old) != null) {
                restore[field] = old
            } else {
                clear.add(field)
            }
        }
        TagEditor.writeTagsWithLabel(url, restore, clear, entry.correctionID,
            journal, writeJournalScanID)
        return RestoreOutcome.Restored
    }

    /** Front-cover change restore: gate on the embedded cover as
     *  written, then put back the backed-up cover or clear it. */
    private fun restoreFrontCover(
        change: FrontCoverJournalChange, entry: TagWriteJournalEntry,
        url: Path, writeJournalScanID: String, journal: WriteJournal,
    ): RestoreOutcome? {
        val embedded = TagEditor.readCoverArt(url)
        // Gate against the file as written: presence, size and mime of
        // the embedded cover must match the change's new state.
        if (change.newByteCount.toInt() == 0) {
            if (embedded != null) return RestoreOutcome.Conflict
        } else if (embedded == null
            || embedded.data.size != change.newByteCount.toInt()
            || normalizeMime(embedded.mimeType) != normalizeMime(change.newMimeType)
        ) {
            return RestoreOutcome.Conflict
        }
        val oldCoverBackupPath = change.oldCoverBackupPath
        if (oldCoverBackupPath != null) {
            // Only JPEG and PNG covers can be written back.
            val mime = normalizeMime(change.oldMimeType)
            if (mime != "image/jpeg" && mime != "image/png") throw LibraryDoctorErrors.UnsupportedCoverType
            // Read before any write, so a missing backup ends as Failed through restoreEntry's
            // catch with the audio file untouched.
            val data = Files.readAllBytes(Paths.get(oldCoverBackupPath))
            TagEditor.writeCoverArt(url, data, mime, entry.correctionID,
                journal, writeJournalScanID)
        } else {
            TagEditor.clearCoverArt(url, entry.correctionID,
                journal, writeJournalScanID)
        }
        return RestoreOutcome.Restored
    }

    /**
     * Null and empty both become null so they compare equal. ROOT locale keeps casing
     * locale-independent, and image/jpg is folded into image/jpeg.
     */
    private fun normalizeMime(mimeType: String?): String? {
        val lower = mimeType?.lowercase(Locale.ROOT)
        return when {
            lower.isNullOrEmpty() -> null
            lower == "image/jpg" -> "image/jpeg"
            else -> lower
        }
    }
}
