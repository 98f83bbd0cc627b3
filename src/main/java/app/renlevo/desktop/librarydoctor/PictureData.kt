package app.renlevo.desktop.librarydoctor

/**
 * One picture out of an audio file's metadata: its bytes, its MIME type (may be null), and
 * [pictureCount], how many pictures the file stored.
 */
class PictureData(
    val data: ByteArray,
    val mimeType: String?,
    val pictureCount: Int,
)
