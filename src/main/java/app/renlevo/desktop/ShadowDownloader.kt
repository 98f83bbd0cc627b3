/*
 * Downloads a track over HTTP into the shadow folder under the data directory and returns the
 * saved file's URI. Before it writes, it deletes every file already in that folder. Every failure
 * is logged to standard error and ends as null rather than an exception. The caller's scope is
 * read only to stay silent about cancellation.
 */
package app.renlevo.desktop

import app.renlevo.android.api.AppMode
import app.renlevo.android.model.DownloadVerifier
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DataDirectories

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlin.io.copyTo

import okhttp3.Request

// -- Shadow ----------------------------------------------------------------------------

/** Verified download of a track into the data root's shadow directory. */
class ShadowDownloader(
    private val track: Track,
    private val url: String,
    private val context: AppContext,
) {
    /** The shadow file's URI, or null on any failure (the reason is logged). */
    suspend fun downloadShadow(scope: CoroutineScope): String? {
        // Offline mode returns before any disk or network work.
        if (AppMode.isOffline()) {
            System.err.println("[SHADOW_SKIPPED] Offline Mode - no shadow, so no crossfade for this track")
            return null
        }
        val dir = DataDirectories.dataDir().resolve("shadow")
        // An error here is ignored; if the folder is missing, the later write throws and is
        // logged.
        runCatching { Files.createDirectories(dir) }
        // At most one shadow file on disk: drop obsolete ones.
        runCatching { Files.list(dir).use { it.forEach { old -> scope.deleteQuietly(old) } } }
        // The file name is the id plus the suffix, so id 42 with no suffix gives "42.audio".
        val target = dir.resolve("${track.id}.${track.suffix ?: "audio"}")

        return runCatching {
            val request = Request.Builder().url(url).build()
            // use closes the response on every exit, including the early null returns.
            context.okHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    System.err.println("[SHADOW_FAILED] HTTP ${response.code}")
                    return@runCatching null
                }
                val body = response.body ?: run {
                    System.err.println("[SHADOW_FAILED] no HTTP response body"); return@runCatching null
                }
                val declared = body.contentLength() // -1 if unknown
                // copyTo returns the number of bytes copied.
                val written = body.byteStream().use { input ->
                    Files.newOutputStream(target).use { output -> input.copyTo(output) }
                }
                // A download judged incomplete is deleted, so no partial file stays in the folder.
                if (!DownloadVerifier.isComplete(written, declared)) {
                    scope.deleteQuietly(target)
                    System.err.println("[SHADOW_FAILED] truncated: $written of $declared bytes")
                    return@runCatching null
                }
                // On success the result is the target's file URI as a string.
                target.toUri().toString()
            }
        }.getOrElse {
            // Cancellation is not reported as an error.
            if (it !is CancellationException && scope.coroutineContext[Job]?.isCancelled != true) {
                // Falls back to the exception's class name when it has no message.
                System.err.println("[SHADOW_FAILED] ${it.message ?: it::class.simpleName}")
            }
            // Any caught throwable, cancellation included, ends as null.
            null
        }
    }

    private fun CoroutineScope.deleteQuietly(path: Path) {
        // Errors while deleting are swallowed, and a file that is already gone is not an error.
        runCatching { Files.deleteIfExists(path) }
    }
}
