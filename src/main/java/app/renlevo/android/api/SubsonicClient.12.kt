package app.renlevo.android.api

import app.renlevo.android.api.DtoMapper
import app.renlevo.android.model.JukeboxAction
import app.renlevo.android.model.JukeboxState
import app.renlevo.android.model.Lyrics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// This file holds one section of the SubsonicClient class. The section covers lyrics lookup,
// jukebox control and playback scrobbling. Other sections of the class are not shown here.
// Members used here and declared elsewhere in the class:
//   private suspend fun sendRequest(name: String, params: Map<String, String>, list: List<Pair<String, String>>? = ..., extra: String? = ...): String
class SubsonicClient(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val auth: AuthInfo,
    private val username: String,
    private val maxRetries: Int,
    private val retryDelayMs: Long
) {

    companion object {
        // Runs the check on the IO dispatcher; true when the server answers successfully.
        suspend fun testConnection(url: String, client: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                // A malformed URL or a network error is caught here and reported as false rather
                // than thrown.
                runCatching {
                    client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
    }

    // ── Lyrics ─────────────────────────────────────────────────────────────────

    suspend fun fetchLyrics(artist: String?, title: String?): Lyrics? {
        // A null artist or title is left out of the query rather than sent as an empty value.
        val params = mutableMapOf<String, String>()
        artist?.let { params["artist"] = it }
        title?.let { params["title"] = it }

        // Unlike jukeboxControl, request and decode failures here propagate to the caller.
        val body = sendRequest("getLyrics", params)
        val decoded = withContext(Dispatchers.Default) { decodeLyricsPayload(body) }
        return DtoMapper.toLyrics(decoded.lyrics)
    }

    // ── Jukebox ─────────────────────────────

    suspend fun jukeboxControl(
        controlAction: JukeboxAction,
        trackIds: List<String> = emptyList(),
        trackIndex: Int? = null,
        positionSeconds: Int? = null,
        gain: Float? = null
    ): JukeboxState? {
        return try {
            val params = mutableMapOf<String, String>()
            params["action"] = controlAction.queryValue()
            trackIndex?.let { params["index"] = it.toString() }
            positionSeconds?.let { params["offset"] = it.toString() }
            // Gain is clamped to 0..1, so 1.5 is sent as "1.0" and -0.2 as "0.0".
            gain?.let { params["gain"] = it.coerceIn(0f, 1f).toString() }

            // IDs travel as a separate pair list because a map cannot hold the repeated "id" key;
            // order and duplicates are kept.
            val idParams = trackIds.map { "id" to it }
            val body = sendRequest("jukeboxControl", params, idParams)
            val decoded = withContext(Dispatchers.Default) { decodeJukeboxPayload(body) }

            // Prefer the playlist block; fall back to the status block.
            val status = decoded.jukeboxStatus
            val playlist = decoded.jukeboxPlaylist

            // When the response has neither block, the result is null, the same as a failed
            // request.
            if (playlist != null) {
                JukeboxState(
                    currentIndex  = playlist.currentIndex,
                    playing       = playlist.playing,
                    gain          = playlist.gain,
                    positionSeconds = playlist.position,
                    playlist      = playlist.entry.map { DtoMapper.toTrack(it) }
                )
            } else {
                // Status-only response: the playlist keeps its default.
                status?.let {
                    JukeboxState(
                        currentIndex  = it.currentIndex,
                        playing       = it.playing,
                        gain          = it.gain,
                        positionSeconds = it.position
                    )
                }
            }
        } catch (_: Throwable) {
            // Any failure yields null.
            null
        }
    }

    /**
     * Start jukebox with one retry.
     * Attempts START; if it fails, waits [retryDelayMs] and tries once more.
     */
    suspend fun startJukeboxWithRetry(): JukeboxState? {
        // There are at most two attempts, and the delay applies only when the first one returns
        // null.
        val first = jukeboxControl(JukeboxAction.START)
        if (first != null) return first

        // Retry once after the configured delay
        delay(retryDelayMs)
        return jukeboxControl(JukeboxAction.START)
    }

    suspend fun isJukeboxAvailable(): Boolean {
        // True only when the request succeeds and the response decodes to a status or playlist
        // block.
        val status = jukeboxControl(JukeboxAction.STATUS)
        return status != null
    }

    /**
     * Submit a scrobble or now-playing notification.
     *
     * Unlike jukeboxControl, scrobble failures are *not* silently swallowed —
     * exceptions from the request propagate to the caller.
     */
    suspend fun submitScrobble(
        trackId: String,
        submission: Boolean = true,
        timeEpochMs: Long? = null,
        positionSeconds: Long? = null
    ) {
        val params = mutableMapOf<String, String>()
        params["id"] = trackId
        params["submission"] = submission.toString()
        timeEpochMs?.let { params["time"] = it.toString() }
        // Position is sent only with a now-playing notice, and negative values become 0.
        if (!submission && positionSeconds != null) {
            params["position"] = positionSeconds.coerceAtLeast(0).toString()
        }
        sendRequest("scrobble", params, extra = if (submission) "RenleVo" else baseUrl)
    }

}
