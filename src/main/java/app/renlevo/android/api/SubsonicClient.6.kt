package app.renlevo.android.api

import app.renlevo.android.api.ApiError.ApiException
import app.renlevo.android.model.Share
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class SubsonicClient(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val auth: AuthInfo,
    private val username: String,
    private val maxRetries: Int = 3,
    private val cacheExpiryMillis: Long = 30 * 60_000,
) {
        /**
         * Null means no probe has yet given an answer. It is set only after a successful probe, so
         * later calls skip the request.
         */
        private var cachedPlaybackReportSupport: Boolean? = null

    suspend fun createShare(songId: String, description: String? = null): Share {
        val params = mutableMapOf("id" to songId)
        // A blank description such as "  " is left out of the request.
        if (!description.isNullOrBlank()) params["description"] = description
        // A share is used only if it has a non-blank URL. If none has one, this fails with code
        // -1.
        val share = sendRequest("createShare", params)
            .parse { it.sharesPayload }
            .shares.share.firstOrNull { s -> s.url.isNotBlank() }
            ?: throw ApiException(-1, "The server created no share link.")
        return Share(share.id, share.url, share.description)
    }

    /** True once the server advertises version 1 of the playbackReport extension.
     *  Cached after the first successful check. */
    suspend fun supportsPlaybackReport(): Boolean {
        cachedPlaybackReportSupport?.let { return it }
        // Only cache a determinate answer — a failed probe must NOT pin
        // false for the whole session.
        val supported = runCatching {
            sendRequest("getOpenSubsonicExtensions")
                .parse { it.openSubsonicExtensionsPayload.openSubsonicExtensions }
                .any { it.name.equals("playbackReport", ignoreCase = true) && 1 in it.versions }
        }.getOrNull() ?: return false
        cachedPlaybackReportSupport = supported
        return supported
    }

    /** True/false when determined, null when the probe itself failed. */
    suspend fun supportsSonicSimilarity(): Boolean? = runCatching {
        // Not cached, so each call sends its own extensions request. Any version of the extension
        // counts.
        sendRequest("getOpenSubsonicExtensions").parse {
            it.openSubsonicExtensionsPayload.openSubsonicExtensions
        }.any { it.name.equals("sonicSimilarity", ignoreCase = true) }
    }.getOrNull()

    /** Player state report (OpenSubsonic reportPlayback).
     *  Returns false when the server lacks the extension or the request fails. */
    suspend fun reportPlayback(songId: String, positionMs: Long, state: String): Boolean {
        // Until a probe succeeds, every call repeats the extension probe before reporting.
        if (!supportsPlaybackReport()) return false
        return runCatching {
            sendRequest(
                "reportPlayback",
                params = mapOf(
                    "mediaId" to songId,
                    "mediaType" to "song",
                    "positionMs" to positionMs.coerceAtLeast(0).toString(),
                    "state" to state,
                    "ignoreScrobble" to "true",
                ),
                serverUrl = baseUrl,
            )
        }.isSuccess
    }

    companion object {
        /** Probes the server at baseUrl on the IO dispatcher. */
        suspend fun testConnection(baseUrl: String, httpClient: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                SubsonicClient(httpClient, baseUrl, AuthInfo("", "", ""), "").ping()
            }
    }
}
