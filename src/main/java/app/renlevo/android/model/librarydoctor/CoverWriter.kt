package app.renlevo.android.model.librarydoctor

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/** A cover file as it was written: whether it was created, its size and its SHA-256 (hex). */
data class CoverFileState(
    val created: Boolean,
    val byteCount: Long,
    val sha256: String,
)

/** What checking a written cover file found and did. */
enum class CoverFileAction {
    /** The file still held what was written and was removed. */
    REMOVE,

    /** The file changed since it was written, so it was left in place. */
    CHANGED_SINCE,

    /** The file is gone. */
    MISSING,
}

/**
 * The filing rules for folder cover images: a new `cover.jpg` or `cover.png` beside an album's
 * songs, never over an existing cover image and never in a folder that holds other songs; and
 * taking such a file away again only while it still holds the bytes that were written.
 */
object CoverWriter {
    enum class CoverWriteReason { ALREADY_THERE, NOT_A_COVER_FILE, FOLDER_HOLDS_OTHER_SONGS }

    /** Why [write] wrote nothing. */
    class CoverWriteRefusal(val reason: CoverWriteReason) : Exception(reason.name)

    private val coverStems = setOf("cover", "folder", "front")
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
    private val audioExtensions = setOf(
        "mp3", "flac", "m4a", "mp4", "m4b", "alac", "aac", "ogg", "oga", "opus", "spx", "wav", "aif",
        "aiff", "aifc", "ape", "wv", "wvp", "mpc", "mp+", "mpp", "tta", "wma", "asf", "dsf", "dff", "mka",
    )

    /**
     * Writes [artBytes] as `cover.jpg` or `cover.png` (by the bytes' signature) into
     * [albumDirectory]. [directoryFileNames] are the names of the album's own songs in that
     * folder: any other song file there refuses the write, as does an existing cover, folder or
     * front image (names compared ignoring case) or bytes that are neither JPEG nor PNG.
     * [journal] gets the state of the file before a byte is written; if it throws, nothing is
     * written. Returns the new file.
     *
     * @throws CoverWriteRefusal when the folder or the bytes don't allow the write.
     */
    fun write(
        albumDirectory: Path,
        artBytes: ByteArray,
        directoryFileNames: List<String>,
        journal: (CoverFileState) -> Unit,
    ): Path {
        val extension = imageExtension(artBytes) ?: throw CoverWriteRefusal(CoverWriteReason.NOT_A_COVER_FILE)
        val entries = Files.list(albumDirectory).use { stream -> stream.map { it.fileName.toString() }.toList() }
        if (entries.any { isCoverImage(it) }) throw CoverWriteRefusal(CoverWriteReason.ALREADY_THERE)
        val own = directoryFileNames.map { it.lowercase() }.toSet()
        if (entries.any { extensionOf(it) in audioExtensions && it.lowercase() !in own }) {
            throw CoverWriteRefusal(CoverWriteReason.FOLDER_HOLDS_OTHER_SONGS)
        }
        val target = albumDirectory.resolve("cover.$extension")
        journal(CoverFileState(created = true, byteCount = artBytes.size.toLong(), sha256 = sha256Hex(artBytes)))
        try {
            // CREATE_NEW fails when a file appeared since the listing, so nothing is overwritten.
            FileChannel.open(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { channel ->
                val buffer = ByteBuffer.wrap(artBytes)
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
        } catch (e: FileAlreadyExistsException) {
            throw CoverWriteRefusal(CoverWriteReason.ALREADY_THERE)
        }
        return target
    }

    /**
     * Compares the cover written as [recorded] with the disk. [coverFile] is the file, or the
     * album folder it was written into (then its `cover.jpg` / `cover.png` is looked at). A file
     * that still matches in size and SHA-256 is removed after [journalRemoval] ran (if that
     * throws, the file stays).
     */
    fun check(coverFile: Path, recorded: CoverFileState, journalRemoval: () -> Unit): CoverFileAction {
        val candidates = if (Files.isDirectory(coverFile)) {
            listOf("cover.jpg", "cover.png").map { coverFile.resolve(it) }.filter { Files.isRegularFile(it) }
        } else {
            listOf(coverFile).filter { Files.isRegularFile(it) }
        }
        if (candidates.isEmpty()) return CoverFileAction.MISSING
        if (!recorded.created) return CoverFileAction.CHANGED_SINCE
        val match = candidates.firstOrNull { file ->
            Files.size(file) == recorded.byteCount && sha256Hex(Files.readAllBytes(file)) == recorded.sha256
        } ?: return CoverFileAction.CHANGED_SINCE
        journalRemoval()
        Files.delete(match)
        return CoverFileAction.REMOVE
    }

    /** Whether [name] is a cover, folder or front image, ignoring case ("Cover.JPG" is one). */
    fun isCoverImage(name: String): Boolean {
        val dot = name.lastIndexOf('.')
        if (dot <= 0) return false
        return name.substring(0, dot).lowercase() in coverStems && extensionOf(name) in imageExtensions
    }

    /** "jpg" for JPEG bytes, "png" for PNG bytes, null otherwise. */
    fun imageExtension(bytes: ByteArray): String? = when {
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "jpg"
        bytes.size >= 8 && bytes.copyOf(8).contentEquals(
            byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A),
        ) -> "png"
        else -> null
    }

    private fun extensionOf(name: String): String = name.substringAfterLast('.', "").lowercase()

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
