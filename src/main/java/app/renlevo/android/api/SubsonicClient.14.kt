package app.renlevo.android.api

import app.renlevo.android.model.CustomHeaders
import app.renlevo.android.model.FetchBatch
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * SubsonicClient — OkHttp. Custom headers from the server config are added to requests.
 */
class SubsonicClient(
    private val serverConfig: ServerConfig,
    private val httpClient: OkHttpClient,
    private val clientName: String,
    private val auth: SubsonicAuth,
    private val clientVersion: String,
) {
    /**
     * Fields in the server's JSON that the models don't declare are skipped instead of failing
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Custom headers from the saved server config that apply to [url]; empty when none do.
     */
    fun headersFor(url: String): Map<String, String> =
        CustomHeaders.forUrl(url, serverConfig.baseUrl, serverConfig.customHeaders) ?: emptyMap()

    private fun Request.Builder.withCustomHeaders(url: String): Request.Builder = apply {
        // header() replaces any earlier value under the same name rather than adding a second one.
        headersFor(url).forEach { header(it.key, it.value) }
    }

    private suspend fun executeRequest(request: Request): String {
        // Nothing is sent while AppMode reports a pending error; that error is thrown instead.
        AppMode.check()?.let { throw it }
        return awaitBody(request)
    }

    private suspend fun awaitBody(request: Request): String = suspendCancellableCoroutine { cont ->
        val call = httpClient.newCall(request)
        // Cancelling the coroutine cancels the in-flight OkHttp call, so a dropped screen or scope
        // stops the network request too.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The response is closed even if reading the body throws. A missing body resumes
                // with an empty string, and any HTTP status, not just 2xx, resumes normally with
                // its body.
                response.use { cont.resume(it.body?.string().orEmpty()) }
            }
        })
    }

    private suspend fun searchTracks(batch: FetchBatch.Search, musicFolderId: String): List<Track> =
        search(batch.query, 0, 0, batch.songCount, musicFolderId, batch.offset).tracks

    /** Decoded playlist with its tracks, the count of songs that could not be decoded and the server's songCount (null when absent). */
    data class PlaylistRead(
        val playlist: Playlist,
        val tracks: List<Track>,
        val undecodableSongCount: Int,
        val serverSongCount: Int?,
    )

    companion object {
        suspend fun isReachable(url: String, client: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            try {
                // execute() blocks, hence the IO dispatcher. Any non-2xx status counts as
                // unreachable.
                client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                false
            }
        }
    }
}
