/*
 * Turns raw cover image bytes into exports: a temp file opened through a caller-supplied URI
 * handler, a decoded bitmap on the system clipboard, or a file chosen in a Swing save dialog. The
 * two file exports first sniff the format from the leading bytes with detectImageExtension, and
 * that result picks the extension used by coverTempFile and coverFileName. Failures from writing,
 * decoding or the clipboard are caught and reported as false instead of being thrown.
 */
package app.renlevo.desktop.scenes

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFileChooser

/** Exports cover art: file naming, temp files, clipboard and save dialog. */
object CoverArt {
    /**
     * Signatures are checked in the order jpg, png, gif, webp. Any array that is too short or
     * unrecognised, including an empty one, falls back to "jpg".
     */
    fun detectImageExtension(bytes: ByteArray): String = when {
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "jpg"
        bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
            bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "png"
        bytes.size >= 6 && String(bytes, 0, 6, Charsets.US_ASCII).let { it == "GIF87a" || it == "GIF89a" } -> "gif"
        bytes.size >= 12 &&
            String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
        else -> "jpg"
    }

    /**
     * Path separators, reserved characters and control characters become "-", and then outer
     * spaces and dots are trimmed. For example, "AC/DC: Live" with "png" gives "AC-DC- Live -
     * cover.png", and "..." trims to blank, which gives "Cover - cover.jpg".
     */
    fun coverFileName(title: String, fileExtension: String): String {
        val safe = title
            .replace(Regex("[/\\\\:*?\"<>|\\u0000-\\u001F]"), "-")
            .trim()
            .trim('.')
            .ifBlank { "Cover" }
        return "$safe - cover.$fileExtension"
    }

    fun coverTempFile(
        trackId: String,
        fileExtension: String,
        directory: File = File(System.getProperty("java.io.tmpdir")),
    ): File {
        // For example, "al/1 x" becomes "al_1_x", which gives "renlevo-cover-al_1_x.png". The same
        // id and extension always map to the same path, so a later save overwrites the earlier
        // file.
        val safeId = trackId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(directory, "renlevo-cover-$safeId.$fileExtension")
    }

    /** Writes the bytes to a temp file and hands its URI to [openUri]. */
    fun saveTempCover(trackId: String, bytes: ByteArray, openUri: (String) -> Boolean): Boolean {
        val file = coverTempFile(trackId, detectImageExtension(bytes))
        if (runCatching { file.writeBytes(bytes) }.isFailure) return false
        return openUri(file.toURI().toString())
    }

    /** Decodes the bytes and puts the bitmap on the system clipboard. */
    fun copyImageToClipboard(bytes: ByteArray): Boolean {
        // ImageIO.read yields null for bytes it has no reader for, and that case also returns
        // false.
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return false
        return runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageTransferable(image), null)
        }.isSuccess
    }

    /** Asks where to save the cover; null means the user cancelled the dialog. */
    fun saveCoverWithDialog(title: String, bytes: ByteArray): Boolean? {
        val extension = detectImageExtension(bytes)
        val chooser = JFileChooser().apply {
            dialogTitle = CoverArtOption.SAVE.label
            // The suggested name is built from the title.
            selectedFile = File(coverFileName(title, extension))
        }
        // Cancelling or closing the dialog, or getting no selected file, returns null. This is
        // kept distinct from false, which means only that writing the bytes failed.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        val target = chooser.selectedFile ?: return null
        return runCatching { target.writeBytes(bytes) }.isSuccess
    }

    /**
     * Offers the image under imageFlavor only; asking for any other flavor throws.
     */
    private class ImageTransferable(private val image: BufferedImage) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor
        override fun getTransferData(flavor: DataFlavor): Any {
            if (flavor != DataFlavor.imageFlavor) throw UnsupportedFlavorException(flavor)
            return image
        }
    }
}
