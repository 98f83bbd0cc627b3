package app.renlevo.desktop.system

import app.renlevo.desktop.data.DataDirectories
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Local copies of covers, for the desktop's media controls: MPRIS wants a `file://` artUrl and the
 * Windows controls a file. A server cover URL carries a fresh token and salt on each call, so its
 * copy is keyed by the URL without them and is fetched once. The newest [keep] copies are kept.
 */
class SmtcArtworkCache(
    private val directory: File = DataDirectories.dataDir().resolve("media-art").toFile(),
    private val keep: Int = 64,
) {
    /**
     * The local file of the cover at [url]: an existing `file:` URI as it is, an http(s) URL
     * fetched into the cache. Null for anything else (blank, an id rather than a URL) and when
     * the fetch fails.
     */
    fun fileFor(url: String?): File? {
        if (url.isNullOrBlank()) return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        when (uri.scheme?.lowercase()) {
            "file" -> return runCatching { File(uri) }.getOrNull()?.takeIf { it.isFile }
            "http", "https" -> Unit
            else -> return null
        }
        val target = File(directory, keyOf(uri) + ".img")
        if (target.isFile && target.length() > 0L) {
            target.setLastModified(System.currentTimeMillis())
            return target
        }
        return fetch(uri, target)?.also { prune() }
    }

    private fun fetch(uri: URI, target: File): File? {
        val part = File(directory, target.name + ".part")
        return try {
            directory.mkdirs()
            val connection = uri.toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                // A Subsonic server answers errors as JSON or XML with status 200.
                if (connection.contentType?.startsWith("image/") == false) return null
                connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            if (part.length() == 0L) return null
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            target
        } catch (e: Exception) {
            null
        } finally {
            part.delete()
        }
    }

    /** Drops the least recently used copies beyond [keep]. */
    private fun prune() {
        val files = directory.listFiles { f -> f.name.endsWith(".img") } ?: return
        files.sortedByDescending { it.lastModified() }.drop(keep).forEach { it.delete() }
    }

    private fun keyOf(uri: URI): String {
        val query = uri.rawQuery?.split('&')?.filterNot { it.startsWith("t=") || it.startsWith("s=") }?.joinToString("&")
        val stable = "${uri.scheme}://${uri.rawAuthority}${uri.rawPath}?${query.orEmpty()}"
        return MessageDigest.getInstance("SHA-1").digest(stable.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
