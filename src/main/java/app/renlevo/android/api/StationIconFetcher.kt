package app.renlevo.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Finds a radio station's icon on its homepage: a touch icon or `rel=icon` link in the page,
 * else the site's `/favicon.ico` when it serves one.
 */
class StationIconFetcher(private val client: OkHttpClient) {

    /** The icon URL for [homepage], or null when the site offers none or cannot be reached. */
    suspend fun fetch(homepage: String): String? = withContext(Dispatchers.IO) {
        val pageUrl = homepage.trim().toHttpUrlOrNull() ?: return@withContext null
        val page = runCatching {
            client.newCall(Request.Builder().url(pageUrl).build()).execute().use { response ->
                if (!response.isSuccessful) null else response.request.url to response.body?.string().orEmpty()
            }
        }.getOrNull()
        // Relative links resolve against the page's final address, after redirects.
        val base = page?.first ?: pageUrl
        page?.second?.let { html -> iconFromPage(html, base) }?.let { return@withContext it }
        val favicon = base.resolve("/favicon.ico") ?: return@withContext null
        val served = runCatching {
            client.newCall(Request.Builder().url(favicon).build()).execute().use { response ->
                response.isSuccessful && response.header("Content-Type").orEmpty().let { it.isEmpty() || it.startsWith("image/") }
            }
        }.getOrDefault(false)
        if (served) favicon.toString() else null
    }

    /** Touch icons first (they are the larger), then the largest `rel=icon` by its `sizes`. */
    private fun iconFromPage(html: String, base: HttpUrl): String? {
        val icons = LINK_TAG.findAll(html).mapNotNull { tag ->
            val attrs = ATTRIBUTE.findAll(tag.value).associate { it.groupValues[1].lowercase() to (it.groupValues[3].ifEmpty { it.groupValues[4] }) }
            val rel = attrs["rel"]?.lowercase()?.split(Regex("\\s+")) ?: return@mapNotNull null
            val href = attrs["href"]?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val touch = rel.any { it.startsWith("apple-touch-icon") }
            if (!touch && "icon" !in rel) return@mapNotNull null
            val size = attrs["sizes"]?.substringBefore('x')?.toIntOrNull() ?: 0
            Triple(touch, size, href)
        }.toList()
        val best = icons.sortedWith(compareByDescending<Triple<Boolean, Int, String>> { it.first }.thenByDescending { it.second })
            .firstOrNull() ?: return null
        return base.resolve(best.third.trim())?.toString()
    }

    companion object {
        private val LINK_TAG = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)
        private val ATTRIBUTE = Regex("([a-zA-Z-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')")

        private val shared by lazy {
            StationIconFetcher(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build(),
            )
        }

        /** One fetcher for the whole app. */
        fun shared(): StationIconFetcher = shared
    }
}
