package app.renlevo.android.model.librarydoctor

/** A cover image file in an album folder, by its path relative to the music folder. */
data class FolderImage(
    val filePath: String,
    val kind: ImageKind,
)

/** Which of the cover names an image file carries. */
enum class ImageKind {
    COVER, FOLDER, FRONT, OTHER;

    companion object {
        /** By the file's name without its extension, ignoring case: "Folder.JPG" is [FOLDER]. */
        fun fromFileName(name: String): ImageKind = when (name.substringBeforeLast('.').lowercase()) {
            "cover" -> COVER
            "folder" -> FOLDER
            "front" -> FRONT
            else -> OTHER
        }
    }
}
