package app.renlevo.desktop.librarydoctor

import java.nio.file.Path

/**
 * Where the cover's bytes come from: an image file, image bytes in memory, or an audio file.
 */
sealed class CoverSource {
    /** An image file on disk. */
    class ImageFileSource(val imagePath: Path) : CoverSource()

    /** Image bytes together with their MIME type. */
    class ImageBytesSource(val data: ByteArray, val mimeType: String) : CoverSource()

    /** An audio file on disk. */
    class AudioFileSource(val audioFile: Path) : CoverSource()
}
