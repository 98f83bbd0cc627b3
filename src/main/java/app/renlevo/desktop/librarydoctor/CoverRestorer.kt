package app.renlevo.desktop.librarydoctor

/** What checking a journaled cover file found. */
sealed class CoverVerifyResult {
    /** Nothing to take away: no cover file was recorded, or it changed since and stays. */
    object Ok : CoverVerifyResult()

    /** The cover file still held what was written and was removed. */
    object Removed : CoverVerifyResult()

    /** The cover file is gone. */
    object Missing : CoverVerifyResult()

    data class Failed(val message: String) : CoverVerifyResult()
}

/** Undoes a cover file the Library Doctor created. */
object CoverRestorer {
    /**
     * Removes the cover file [entry] recorded while it still holds the written bytes, journaling
     * the removal under [restoreId]. A file changed since is left in place as a Conflict.
     */
    fun restore(entry: TagWriteJournalEntry, restoreId: String, journal: WriteJournal): RestoreOutcome =
        when (val result = CoverFileWriter.verifyCover(entry, restoreId, journal)) {
            CoverVerifyResult.Removed -> RestoreOutcome.Restored
            CoverVerifyResult.Missing -> RestoreOutcome.Missing
            CoverVerifyResult.Ok -> RestoreOutcome.Conflict
            is CoverVerifyResult.Failed -> RestoreOutcome.Failed(result.message)
        }
}

/** Undoes an .lrc file the Library Doctor created. */
object LyricsRestorer {
    /** Removes the lyrics file [entry] recorded while it still holds the written bytes. */
    fun restore(entry: TagWriteJournalEntry, restoreId: String, journal: WriteJournal): RestoreOutcome =
        LyricsFiles.rollbackLyricsFile(entry, restoreId, journal)
}
