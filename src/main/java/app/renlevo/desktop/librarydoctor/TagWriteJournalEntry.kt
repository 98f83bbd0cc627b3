/*
 * Holds one serializable journal record of a tag write to a file: the old and new field values,
 * the file's size and modification time, and optional cover, lyrics and restore details.
 */
package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.Serializable

/**
 * Old values may be null where new values may not, and the trailing properties default to null, so
 * entries encoded without them still decode.
 */
@Serializable
data class TagWriteJournalEntry(
    val date: String,
    val correctionID: String,
    val filePath: String,
    val oldValues: Map<TagField, String?>,
    val newValues: Map<TagField, String>,
    val fileSize: Long,
    val fileModified: Long?,
    val frontCoverChange: FrontCoverJournalChange? = null,
    val clearedFields: List<TagField>? = null,
    val restoreOf: String? = null,
    val lyricsFile: LyricsFileJournalChange? = null,
    val coverFile: LyricsFileJournalChange? = null
)
