/*
 * Downloads one track into a prefetch folder under the data directory and returns the saved file's
 * URI string, or null on any failure. Each call empties the folder first, then streams the body to
 * disk and keeps the file only if DownloadVerifier judges it complete.
 */
package app.renlevo.desktop

import app.renlevo.android.model.DownloadVerifier
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DataDirectories
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal class TranscodePrefetchLambda(
    private val track: Track,
    private val url: String,
    private val context: AppContext,
) {
    suspend operator fun invoke(scope: CoroutineScope): String? {
        val dir = DataDirectories.dataDir().resolve("transcode-prefetch")
        // Errors here are ignored; if the folder is missing, the write below throws and the outer
        // runCatching returns null.
        runCatching { Files.createDirectories(dir) }
        // Only one prefetched file is kept, so earlier ones are cleared first.
        runCatching {
            Files.list(dir).use { paths ->
                paths.forEach { deleteQuietly(scope, it) }
            }
        }
        // When extensionFor gives null, track id 42 is saved as 42.audio.
        val output = dir.resolve("${track.id}.${DownloadVerifier.extensionFor(url) ?: "audio"}")
        return runCatching {
            val request = Request.Builder().url(url).build()
            // A derived client adds a 60-second call timeout while keeping the shared client
            // unchanged.
            context.okHttpClient().newBuilder()
                .callTimeout(60_000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    if (!response.isSuccessful) return null
                    val body = response.body ?: return null
                    // The declared length can be -1 when unknown; DownloadVerifier compares it
                    // with the bytes actually copied.
                    val declared = body.contentLength()
                    val written = body.byteStream().use { input ->
                        Files.newOutputStream(output).use { sink -> input.copyTo(sink) }
                    }
                    // An incomplete download is discarded.
                    if (!DownloadVerifier.isComplete(written, declared)) {
                        runCatching { Files.deleteIfExists(output) }
                        return null
                    }
                    // Only reached after a complete write.
                    output.toUri().toString()
                }
        }.getOrNull()
    }

    private fun deleteQuietly(scope: CoroutineScope, path: java.nio.file.Path) {
        runCatching { Files.deleteIfExists(path) }
    }
}
