package app.renlevo.android.api.librarydoctor

import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Session-based client for the Library Doctor API.
 *
 * Logs in with username and password and keeps the returned session token
 * in memory only.
 */
class SessionApiClient(
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    okHttp: OkHttpClient,
    private val customHeaders: Map<String, String>,
) {
    // Redirects are followed by hand in fetchToken so each target can be checked.
    private val httpClient: OkHttpClient = okHttp.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // In-memory session token.
    private var cachedToken: String? = null
    // Set once a login has failed; later calls give up without contacting the server.
    private var tokenExhausted: Boolean = false
    /**
     * Guards cachedToken and tokenExhausted only; logins run outside it, so two callers can log in
     * at the same time and the last one stored wins.
     */
    private val lock = Any()

    /**
     * Looks up a value for each query; queries without a value are left out.
     * Logs in again once if the session has expired.
     */
    suspend fun fetchValues(values: List<String>): Map<String, String> = withContext(Dispatchers.IO) {
        val result = mutableMapOf<String, String>()

        // An empty list returns before any login.
        if (values.isEmpty()) return@withContext emptyMap()

        val token = fetchToken() ?: return@withContext emptyMap()
        var currentToken = token

        var retried = false
        for (value in values) {
            if (!coroutineContext.isActive) break
            val (lyricsValue, authExpired) = lookupValue(value, currentToken)

            // Only one re-login per call, so a later 401 for another value just leaves that value
            // out.
            if (authExpired && !retried) {
                retried = true
                synchronized(lock) {
                    // Clearing the cache makes fetchToken log in again instead of returning the
                    // expired token.
                    cachedToken = null
                }
                // If the re-login fails, the values collected so far are returned.
                val refreshed = fetchToken() ?: break
                currentToken = refreshed
                val (retryValue, _) = lookupValue(value, currentToken)
                if (retryValue != null) result[value] = retryValue
            } else if (lyricsValue != null) {
                result[value] = lyricsValue
            }
        }

        result
    }

    /**
     * Fetches a page of tracks. Logs in again once if the session has expired.
     */
    suspend fun fetchTracks(offset: Int, count: Int): List<RawTrack>? = withContext(Dispatchers.IO) {
        // Returns before logging in when there is nothing to fetch.
        if (count <= 0) return@withContext null

        var token = fetchToken() ?: return@withContext null

        for (attempt in 0..1) {
            val request = DoctorRequests.RequestCodec.tracksRequest(baseUrl, offset, count, token)
                ?: return@withContext null
            val resolved = addDefaultHeaders(request) ?: return@withContext null

            val result = executeRequest(resolved) ?: return@withContext null
            val (statusCode, body) = result

            when {
                // A second 401 falls through to the else branch and gives null.
                statusCode == 401 && attempt == 0 -> {
                    synchronized(lock) { cachedToken = null }
                    token = fetchToken() ?: return@withContext null
                }
                statusCode == 200 && body != null -> {
                    return@withContext DoctorRequests.RequestCodec.parseTracks(body)
                }
                else -> return@withContext null
            }
        }

        null
    }

    // ── Internal: session auth ─────────────────────────────────────────

    /**
     * Returns the cached session token or logs in to get one.
     * 307/308 redirects are followed by hand, up to five hops, and only to
     * targets that [DoctorRequests.RequestCodec.isAllowedRedirect] accepts.
     *
     * Returns null on failure.
     */
    private fun fetchToken(): String? {
        synchronized(lock) {
            // A cached token is returned even if tokenExhausted was set later by another caller.
            cachedToken?.let { return it }
            // An earlier login failed; don't try again.
            if (tokenExhausted) return null
        }

        var request = DoctorRequests.RequestCodec.loginRequest(baseUrl, username, password)
            ?.let { addDefaultHeaders(it) }
            ?: run {
                // A login request that cannot be built counts as a failed login for the life of
                // this client.
                synchronized(lock) { tokenExhausted = true }
                return null
            }

        // After five redirects in a row this returns null and leaves tokenExhausted unset, so a
        // later call tries again.
        val maxRedirects = 5
        repeat(maxRedirects) {
            val response = try {
                httpClient.newCall(request).execute()
            } catch (e: Exception) {
                // A transport error also leaves tokenExhausted unset, so a later call can log in
                // again.
                return null
            }
            response.use {
                // Only 307 and 308 are followed, since those keep the method and body; any other
                // 3xx counts as a failed login.
                if (response.code in setOf(307, 308)) {
                    // Redirect — get the Location header and re-issue the request.
                    val location = response.header("Location") ?: run {
                        synchronized(lock) { tokenExhausted = true }
                        return null
                    }
                    // Relative Location values resolve against the current URL; an unparseable one
                    // gives null.
                    val locationUrl = request.url.resolve(location)
                    if (locationUrl == null || !DoctorRequests.RequestCodec.isAllowedRedirect(locationUrl)) {
                        synchronized(lock) { tokenExhausted = true }
                        return null
                    }
                    // Send the same request to the redirect target.
                    request = request.newBuilder().url(locationUrl).build()
                } else {
                    // Any final status other than 200, including a rejected password, stops all
                    // further logins.
                    val token = if (response.code == 200) {
                        response.body?.string()?.let { DoctorRequests.RequestCodec.parseToken(it) }
                    } else {
                        null
                    }
                    synchronized(lock) {
                        if (token == null) {
                            tokenExhausted = true
                        } else {
                            cachedToken = token
                        }
                    }
                    return token
                }
            }
        }

        // Too many redirects.
        return null
    }

    /**
     * Looks up a single value. The Boolean is true when the server answered 401.
     */
    private fun lookupValue(query: String, token: String): Pair<String?, Boolean> {
        val request = DoctorRequests.RequestCodec.valueRequest(baseUrl, query, token)
            ?.let { addDefaultHeaders(it) }
            ?: return null to false

        val result = executeRequest(request) ?: return null to false
        val (statusCode, body) = result

        // A 401 is told apart from other failures so the caller can log in again.
        if (statusCode == 401) return null to true

        return if (statusCode == 200 && body != null) {
            DoctorRequests.RequestCodec.parseValue(body) to false
        } else {
            null to false
        }
    }

    // ── HTTP helpers ───────────────────────────────────────────────────

    private fun executeRequest(request: Request): Pair<Int, String?>? {
        try {
            return httpClient.newCall(request).execute().use { response ->
                val body: String? = if (response.code == 200) {
                    response.body?.string()
                } else {
                    null
                }
                response.code to body
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Adds each custom header that the [Request] does not already carry.
     */
    private fun addDefaultHeaders(request: Request): Request? {
        val builder = request.newBuilder()
        for ((k, v) in customHeaders) {
            // A header already on the request wins over the custom value.
            val existing = request.header(k)
            if (existing == null) builder.header(k, v)
        }
        return builder.build()
    }
}
