package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.CoverFetchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The desktop wiring for cover-art fetching: [createFetcher] turns an OkHttp client into a
 * `suspend (url, userAgent) -> CoverFetchResult` fetcher, and [DelayRealTime] is a 1100 ms pause
 * between requests.
 */
object CoverFetchSource {

    /**
     * GETs `url` on `Dispatchers.IO` with `userAgent` as the `User-Agent` header and returns the
     * response body's bytes (empty when there is no body) together with the status code.
     * Transport failures propagate to the caller.
     */
    fun createFetcher(client: OkHttpClient): suspend (String, String) -> CoverFetchResult =
        { url, userAgent ->
            withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .build()
                // Non-2xx statuses don't throw; they come back as the code. `use` closes the
                // response, releasing the connection even if reading the body fails. execute()
                // blocks, hence the IO dispatcher.
                client.newCall(request).execute().use { response ->
                    CoverFetchResult(response.body?.bytes() ?: ByteArray(0), response.code)
                }
            }
        }

    /** Suspends for 1100 ms, so requests go out at most about once per second. */
    val DelayRealTime: suspend () -> Unit = { delay(1_100) }
}
