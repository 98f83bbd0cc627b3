package app.renlevo.android.api

import app.renlevo.android.api.dto.SubsonicEnvelope
import app.renlevo.android.api.dto.SubsonicEnvelopeWrapper
import app.renlevo.android.api.dto.TokenInfoPayload
import app.renlevo.android.model.AlbumStarEvents
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SearchCategory
import app.renlevo.android.model.StreamQuality
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

data class SubsonicClient(
    private val serverConfig: ServerConfig,
    private val httpClient: OkHttpClient,
    val baseUrl: String,
    private val auth: AuthInfo,
    private val username: String,
    private val json: Json,
    private val maxRetries: Int,
    private val cacheExpiryMillis: Long,
) {
    companion object {
        private const val CLIENT_NAME = "RenleVo"

        suspend fun testConnection(
            serverUrl: String,
            httpClient: OkHttpClient,
        ): Boolean = withContext(Dispatchers.IO) {
            // An invalid URL makes the builder throw before the try, so only IOException is turned
            // into false.
            val request = Request.Builder().url(serverUrl).build()
            try {
                // The blocking execute runs on the IO dispatcher. Any non-2xx status gives false.
                httpClient.newCall(request).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                false
            }
        }
    }

    /**
     * One request is sent per chunk from splitIds, in order. If any chunk throws, the later chunks
     * are skipped and no album change is announced.
     */
    suspend fun star(id: String, kind: StarKind = StarKind.SONG) {
        val category = SearchCategory.splitIds(id)
        category.forEach { chunkId ->
            sendRequest(
                path = "star",
                extraParams = mapOf(kind.paramName() to chunkId),
                extraHeaders = emptyList(),
                clientName = CLIENT_NAME,
            )
        }
        // The change is announced only after every chunk succeeds, and also when splitIds returns
        // no chunks.
        if (kind == StarKind.ALBUM) AlbumStarEvents.notifyChanged()
    }

    suspend fun unstar(id: String, kind: StarKind) {
        val category = SearchCategory.splitIds(id)
        category.forEach { chunkId ->
            sendRequest(
                path = "unstar",
                extraParams = mapOf(kind.paramName() to chunkId),
                extraHeaders = emptyList(),
                clientName = CLIENT_NAME,
            )
        }
        if (kind == StarKind.ALBUM) AlbumStarEvents.notifyChanged()
    }

    suspend fun setRating(id: String, rating: Int) {
        val category = SearchCategory.splitIds(id)
        category.forEach { chunkId ->
            sendRequest(
                path = "setRating",
                extraParams = mapOf("id" to chunkId, "rating" to rating.toString()),
                extraHeaders = emptyList(),
                clientName = CLIENT_NAME,
            )
        }
    }


    fun coverArtUrl(coverArtId: String, size: Int? = null): String {
        val extraParams = mutableMapOf("id" to coverArtId)
        size?.let { extraParams["size"] = it.toString() }
        return auth.buildUrl("getCoverArt", extraParams).toString()
    }


    fun streamUrl(
            trackId: String,
            quality: StreamQuality,
            maxDurationSecs: Int? = null,
    ): String {
        val extraParams = mutableMapOf("id" to trackId)
        quality.maxBitRate()?.let { extraParams["maxBitRate"] = it.toString() }
        quality.format()?.let { extraParams["format"] = it }
        // Null, zero or negative values leave timeOffset out of the URL.
        if (maxDurationSecs != null && maxDurationSecs > 0) {
            extraParams["timeOffset"] = maxDurationSecs.toString()
        }
        return auth.buildUrl("stream", extraParams).toString()
    }

    fun downloadUrl(trackId: String, quality: StreamQuality): String {
        // With no format and no bit-rate limit, the plain download endpoint is used. A raw format
        // with no limit also uses download. Any other quality goes through the stream URL so its
        // transcoding parameters apply.
        if (quality.format() == null && quality.maxBitRate() == null) {
            return auth.buildUrl("download", mapOf("id" to trackId)).toString()
        }
        if (quality.format() == "raw" && quality.maxBitRate() == null) {
            return auth
                .buildUrl(
                    "download",
                    mapOf(
                        "id" to trackId,
                        "format" to "raw",
                    ),
                )
                .toString()
        }
        return streamUrl(trackId, quality)
    }




    private suspend fun sendRequest(
        path: String,
        extraParams: Map<String, String> = emptyMap(),
        extraHeaders: List<Pair<String, String>> = emptyList(),
        clientName: String = CLIENT_NAME,
    ): String = withContext(Dispatchers.IO) {
        val stream = auth.buildUrl(path, extraParams, extraHeaders, clientName)
        var body = executeRequest(buildRequest(stream))
        var envelope = decodeEnvelope(body)

        // Error 41: reset the auth and retry once if the rebuilt URL passes the check.
        if (
            !envelope.isOk() &&
            envelope.error?.code == 41 &&
            TokenAuth.usesTokenAuth(stream)
        ) {
            // Token auth is disabled before rebuilding so the second URL can differ from the
            // first. If it still uses a token, no second request is sent and error 41 is thrown as
            // usual.
            auth.disableTokenAuth()
            val rebuilt = auth.buildUrl(
                path,
                extraParams,
                extraHeaders,
                clientName,
            )
            if (!TokenAuth.usesTokenAuth(rebuilt)) {
                body = executeRequest(buildRequest(rebuilt))
                envelope = decodeEnvelope(body)
            }
        }

        // The raw body is returned so callers can decode their own payload from it, as
        // fetchUsername does. A failed envelope with no error object becomes code -1.
        if (envelope.isOk()) return@withContext body
        val err = envelope.error
        throw ApiErrors.ApiException(
            code = err?.code ?: -1,
            message = err?.message ?: "unknown server error",
        )
    }

    private fun buildRequest(url: HttpUrl): Request {
        val builder = Request.Builder().url(url)
        return addHeaders(builder, url.toString()).build()
    }

    suspend fun fetchUsername(): String {
        val response = sendRequest(
            path = "tokenInfo",
            extraParams = emptyMap(),
            extraHeaders = emptyList(),
            clientName = CLIENT_NAME,
        )
        val dto = withContext(Dispatchers.Default) { json.decodeFromString<TokenInfoPayload>(response) }
        // A missing or blank username is reported as ApiException -1.
        return dto.tokenInfo?.username?.takeIf { it.isNotBlank() }
            ?: throw ApiErrors.ApiException(-1, "missing tokenInfo")
    }

    private fun musicFolderParams(
        folders: List<String>,
        fallback: String? = null,
    ): List<Pair<String, String>> {
        // An empty folder list falls back to a single fallback ID, or to no parameters if fallback
        // is null.
        val ids = if (folders.isEmpty()) listOfNotNull(fallback) else folders
        return ids.map { "musicFolderId" to it }
    }


    private fun decodeEnvelope(body: String): SubsonicEnvelope =
        decodeBody(body, SubsonicEnvelopeWrapper.serializer()).response

    /**
     * Both exception types become DecodeException, so callers only need to handle one decode
     * failure type.
     */
    private fun <T> decodeBody(body: String, strategy: DeserializationStrategy<T>): T = try {
        json.decodeFromString(strategy, body)
    } catch (e: SerializationException) {
        throw ApiErrors.DecodeException(e)
    } catch (e: IllegalArgumentException) {
        throw ApiErrors.DecodeException(e)
    }
}
