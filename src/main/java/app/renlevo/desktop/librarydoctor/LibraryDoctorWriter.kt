package app.renlevo.desktop.librarydoctor

import java.nio.file.Files

/**
 * Write helpers for a batch's file writes. [write] throws on failure.
 */
public object LibraryDoctorWriter {

    /**
     * Write one file per [file]: tag guard, tag edits, optional picture. The
     * tag and picture writes share the file's correction id.
     */
    public fun write(file: LibraryDoctorFileWrite, ctx: WriteContext) {
        // Refuse to write when the file's current tags no longer match the
        // planned old values, then write tags and the optional picture.
        file.plannedOld?.let { planned ->
            val current = TagEditor.readTags(file.file)
            // Every planned field must match after normalization; an absent current tag is
            // compared as null. A mismatch throws before any write, so the file stays unchanged.
            for ((field, plannedValue) in planned) {
                val currentValue = current[field]
                if (Normalizer.normalize(currentValue) !=
                    Normalizer.normalize(plannedValue)
                ) {
                    throw LibraryDoctorErrors.TagMismatch
                }
            }
        }
        // This skips the tag write when nothing changes, so a cover-only write leaves the tags
        // alone.
        if (file.changes.isNotEmpty() || file.clearing.isNotEmpty()) {
            TagEditor.writeTags(file.file, file.changes, file.clearing, file.correctionID, ctx)
        }
        val cover = file.cover ?: return
        // Resolve the picture bytes and MIME type from the cover source.
        val (bytes, mime) = when (cover) {
            is CoverSource.ImageBytesSource -> cover.data to cover.mimeType
            is CoverSource.ImageFileSource -> {
                // The type comes from the extension alone; an unsupported one fails before the
                // image is read.
                val m = mimeTypeOf(cover.imagePath.fileName.toString())
                    ?: throw LibraryDoctorErrors.EmptyCover
                Files.readAllBytes(cover.imagePath) to m
            }
            is CoverSource.AudioFileSource -> {
                val art = TagEditor.readCoverArt(cover.audioFile)
                    ?: throw LibraryDoctorErrors.EmptyCover
                val m = art.mimeType ?: throw LibraryDoctorErrors.EmptyCover
                // "image/jpg" is rewritten to "image/jpeg", the same form that mimeTypeOf
                // produces.
                art.data to (if (m == "image/jpg") "image/jpeg" else m)
            }
        }
        TagEditor.writeCoverArt(file.file, bytes, mime, file.correctionID, ctx)
    }

    /**
     * The picture MIME type of an image file, by extension alone; null when
     * the extension is not a JPEG or PNG one.
     */
    public fun mimeTypeOf(fileName: String): String? {
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            else -> null
        }
    }
}
