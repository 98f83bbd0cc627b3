package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.CoverFileAction
import app.renlevo.android.model.librarydoctor.CoverFileState
import app.renlevo.android.model.librarydoctor.CoverWriter
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The Desktop cover-file seam: writes a cover image into an album folder through the shared
 * [CoverWriter] and checks journaled cover writes. The filing rules live in [CoverWriter]; this
 * type journals the actions and translates outcomes into this module's types.
 */
object CoverFileWriter {

    /**
     * Writes [artBytes] as the cover in [albumDirectory] (delegating to [CoverWriter]), journaling
     * the write through the callback [CoverWriter] invokes. [correctionID] is recorded on the
     * journal entry.
     *
     * @throws CoverWriteException the translated refusal when [CoverWriter] declines the write.
     * @throws LibraryDoctorErrors.JournalFailed when the journal entry cannot be appended.
     */
    fun writeCoverFile(
        albumDirectory: Path,
        artBytes: ByteArray,
        directoryFileNames: List<String>,
        correctionID: String,
        journal: WriteContext,
    ) {
        try {
            // The callback runs inside CoverWriter.write. Only CoverWriteRefusal is translated
            // below; any other exception from the write or the journal callback propagates
            // unchanged.
            CoverWriter.write(albumDirectory, artBytes, directoryFileNames) { recordedState ->
                journalWrite(journal, correctionID, albumDirectory, recordedState)
            }
        } catch (refusal: CoverWriter.CoverWriteRefusal) {
            // Only the reason survives; the original refusal is not attached as the cause.
            throw CoverWriteException.fromReason(refusal.reason)
        }
    }

    /**
     * Checks the cover write [row] recorded against the file on disk.
     *
     * - A row without a cover record reports [CoverVerifyResult.Ok].
     * - Otherwise [CoverWriter.check] compares the file with the recorded state; when it removes the
     *   file, a reversal entry is journaled through the callback.
     * - Any exception is reported as [CoverVerifyResult.Failed] with its message.
     */
    fun verifyCover(row: TagWriteJournalEntry, undoPlan: String, journal: WriteContext): CoverVerifyResult {
        // Without a cover record there is nothing on disk to compare, so the row passes.
        val coverReference = row.coverFile ?: return CoverVerifyResult.Ok
        val recordedState = CoverFileState(coverReference.created, coverReference.byteCount, coverReference.sha256)
        return try {
            val coverFile = Paths.get(row.filePath)
            when (
                CoverWriter.check(coverFile, recordedState) { journalCorrection(journal, row, coverReference, undoPlan) }
            ) {
                CoverFileAction.REMOVE -> CoverVerifyResult.Removed
                // A file changed since the write is left in place and reported as Ok, not as an
                // error.
                CoverFileAction.CHANGED_SINCE -> CoverVerifyResult.Ok
                CoverFileAction.MISSING -> CoverVerifyResult.Missing
            }
        } catch (e: Exception) {
            // This also catches a failed reversal append from the callback, so verifyCover never
            // throws. The class name is used when there is no message.
            CoverVerifyResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun journalWrite(
        journal: WriteContext,
        correctionID: String,
        albumDirectory: Path,
        recordedState: CoverFileState,
    ) {
        try {
            // created = true marks a newly made file, with its size and hash kept for the later
            // check.
            journal.append(
                TagWriteJournalEntry(
                    date = WriteContext.newId(),
                    correctionID = correctionID,
                    filePath = albumDirectory.toString(),
                    oldValues = emptyMap(),
                    newValues = emptyMap(),
                    fileSize = 0,
                    fileModified = null,
                    coverFile = LyricsFileJournalChange(
                        created = true,
                        byteCount = recordedState.byteCount,
                        sha256 = recordedState.sha256,
                    ),
                ),
            )
        } catch (abort: Exception) {
            // Any append failure becomes JournalFailed, so callers see one error type for
            // journaling.
            throw LibraryDoctorErrors.JournalFailed(abort.message ?: abort.javaClass.simpleName)
        }
    }

    private fun journalCorrection(
        journal: WriteContext,
        row: TagWriteJournalEntry,
        coverReference: LyricsFileJournalChange,
        undoPlan: String,
    ) {
        // The reversal keeps the row's correctionID and path and records created = false with the
        // removed file's byte count. Failures are not wrapped here; verifyCover reports them as
        // Failed.
        journal.append(
            TagWriteJournalEntry(
                date = WriteContext.newId(),
                correctionID = row.correctionID,
                filePath = row.filePath,
                oldValues = emptyMap(),
                newValues = emptyMap(),
                fileSize = coverReference.byteCount,
                fileModified = null,
                restoreOf = undoPlan,
                coverFile = LyricsFileJournalChange(
                    created = false,
                    byteCount = coverReference.byteCount,
                    sha256 = coverReference.sha256,
                ),
            ),
        )
    }
}
