package app.renlevo.android.model

/** Checks on a downloaded file: whether every announced byte arrived, and the extension its URL implies. */
object DownloadVerifier {
    /** A file that failed the size check. */
    class SizeMismatch(val written: Long, val declared: Long) {
        val message: String
            get() = if (written == 0L) "empty response" else "got $written of $declared bytes"
    }

    /**
     * Null when [written] bytes make a complete file, else the mismatch. An empty file is never
     * complete; a negative [declared] (length unknown) accepts any other size.
     */
    fun check(written: Long, declared: Long): SizeMismatch? = when {
        written <= 0L -> SizeMismatch(written, declared)
        declared >= 0L && written != declared -> SizeMismatch(written, declared)
        else -> null
    }

    fun isComplete(written: Long, declared: Long): Boolean = check(written, declared) == null

    /**
     * The file extension [url] names: a transcoding `format` parameter ("raw" names none), else
     * the extension of the path's last segment. Null when the URL names none.
     */
    fun extensionFor(url: String): String? {
        val query = url.substringAfter('?', "")
        val format = query.split('&')
            .firstOrNull { it.startsWith("format=") }
            ?.substringAfter('=')
            ?.lowercase()
        if (format != null) return format.takeIf { it.isNotBlank() && it != "raw" }
        val segment = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
        return segment.substringAfterLast('.', "").lowercase().takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) }
    }
}
