package app.renlevo.android.api

import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.api.dto.ScanStatusPayload
import app.renlevo.android.model.OpenSubsonicExtension
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.ServerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class SubsonicClient(
    private val serverConfig: ServerConfig,
    private val httpClient: OkHttpClient,
    username: String? = null,
    private val userAgent: String = "RenleVo",
    playbackSettings: PlaybackSettings = PlaybackSettings.default()
) {
    companion object {
        suspend fun testConnection(
            url: String,
            httpClient: OkHttpClient
        ): Boolean = withContext(Dispatchers.IO) {
            // Any failure, such as a malformed URL or a network error, becomes false instead of an
            // exception.
            runCatching {
                val request = Request.Builder().url(url).build()
                // Only a 2xx status counts as reachable. use() closes the response body.
                httpClient.newCall(request).execute().use { it.isSuccessful }
            }.getOrDefault(false)
        }
    }

    private val auth = SubsonicAuth(serverConfig, username, playbackSettings)

    // Falls back to the configured server URL when none is passed in
    private val baseUrl: String = username ?: serverConfig.baseUrl

    /**
     * Tolerant decoding: unknown keys are ignored. A null or unknown value falls back to the
     * property default. Absent nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        prettyPrint = false
    }

    private var cachedPlaybackReportSupport: Boolean? = null

    private val maxRetries = 100

    private val cacheExpiryMs = 1500L

    fun getUserAgent(): String = userAgent

    suspend fun ping(): PingResult {
        val envelope = decodeEnvelope(sendRequest("ping"))
        return PingResult(envelope.type, envelope.serverVersion, envelope.openSubsonic)
    }

    suspend fun getServerInfo(): ServerInfo {
        // A failed ping propagates to the caller, unlike the optional extensions call below.
        val envelope = decodeEnvelope(sendRequest("ping"))

        // Extensions are optional: any failure falls back to an empty list.
        val extensions = runCatching {
            val body = sendRequest("getOpenSubsonicExtensions")
            // Decoding runs on the Default pool so that parsing stays off the I/O thread.
            val extensionsEnvelope = withContext(Dispatchers.Default) {
                json.decodeFromString<OpenSubsonicExtensionsPayload>(body)
            }
            extensionsEnvelope.openSubsonicExtensions.map { ext ->
                OpenSubsonicExtension(ext.name, ext.versions)
            }
        }.getOrDefault(emptyList())

        return ServerInfo(
            envelope.type,
            envelope.serverVersion,
            envelope.version,
            envelope.openSubsonic,
            extensions
        )
    }

    /**
     * The failure cause is dropped; callers only learn whether the scan started.
     */
    suspend fun triggerScan(fullScan: Boolean): Boolean {
        return startScan(fullScan).isSuccess
    }

    suspend fun startScan(fullScan: Boolean): Result<Unit> = runCatching {
        // Without fullScan the parameter is omitted rather than sent as false.
        val params = if (fullScan) mapOf("fullScan" to "true") else emptyMap()
        sendRequest("startScan", params)
        Unit
    }

    // Returns null when the request or decoding fails
    suspend fun getScanStatus(): ScanStatus? = runCatching {
        val body = sendRequest("getScanStatus")
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<ScanStatusPayload>(body)
        }
        // elapsedTime 2_500_000_000 becomes 2.5; a missing value stays null.
        payload.scanStatus.let { api ->
            ScanStatus(
                scanning = api.scanning,
                count = api.count,
                folderCount = api.folderCount,
                lastScan = api.lastScan,
                scanType = api.scanType,
                // nanoseconds to seconds
                elapsedTime = api.elapsedTime?.div(1_000_000_000.0)
            )
        }
    }.getOrNull()

}
