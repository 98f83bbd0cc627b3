package app.renlevo.desktop.librarydoctor

import java.nio.file.Path

/**
 * One file's writes: tag changes, tags to clear, an optional tag guard and
 * an optional cover picture.
 */
public data class LibraryDoctorFileWrite(
    /** Path of the file to write. */
    public val file: Path,
    public val correctionID: String,
    public val changes: Map<TagField, String>,
    public val clearing: Set<TagField>,
    /** Expected current tag values, checked before writing; null skips the check. */
    public val plannedOld: Map<TagField, String>?,
    public val cover: CoverSource?,
)
