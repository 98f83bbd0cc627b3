/*
 * Wraps the Subsonic and OpenSubsonic REST endpoints of one server and turns their JSON replies
 * into the app's model objects. Almost every public method takes the same path: it builds
 * parameters, calls sendRequest, decodes the "subsonic-response" object on Dispatchers.Default,
 * and maps the DTOs to model types. sendRequest builds the URL through the shared SubsonicAuth and
 * runs the call through OkHttp's async API. It then checks the envelope status and retries once
 * without token auth on error 41. The only mutable state is the auth object and the cached
 * playbackReport answer.
 */
package app.renlevo.android.api

import app.renlevo.android.api.ApiErrors.ApiException
import app.renlevo.android.api.dto.AlbumInfo2Payload
import app.renlevo.android.api.dto.AlbumList2Payload
import app.renlevo.android.api.dto.AlbumPayload
import app.renlevo.android.api.dto.ArtistInfo2Payload
import app.renlevo.android.api.dto.ArtistPayload
import app.renlevo.android.api.dto.DirectoryPayload
import app.renlevo.android.api.dto.GenresPayload
import app.renlevo.android.api.dto.IndexesPayload
import app.renlevo.android.api.dto.InternetRadioPayload
import app.renlevo.android.api.dto.JukeboxPayload
import app.renlevo.android.api.dto.LyricsListPayload
import app.renlevo.android.api.dto.MusicFoldersPayload
import app.renlevo.android.api.dto.NowPlayingPayload
import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.api.dto.PlayQueuePayload
import app.renlevo.android.api.dto.PlaylistPayload
import app.renlevo.android.api.dto.PlaylistsPayload
import app.renlevo.android.api.dto.RandomSongsPayload
import app.renlevo.android.api.dto.ScanStatusPayload
import app.renlevo.android.api.dto.SearchResult3Payload
import app.renlevo.android.api.dto.SharesPayload
import app.renlevo.android.api.dto.SimilarSongs2Payload
import app.renlevo.android.api.dto.SongPayload
import app.renlevo.android.api.dto.SongsByGenrePayload
import app.renlevo.android.api.dto.Starred2Payload
import app.renlevo.android.api.dto.SubsonicEnvelope
import app.renlevo.android.api.dto.SubsonicErrorResponseEnvelope
import app.renlevo.android.api.dto.TokenInfoPayload
import app.renlevo.android.api.dto.TopSongsPayload
import app.renlevo.android.api.dto.UserPayload
import app.renlevo.android.api.mapper.DtoMapper.toAlbum
import app.renlevo.android.api.mapper.DtoMapper.toArtist
import app.renlevo.android.api.mapper.DtoMapper.toGenre
import app.renlevo.android.api.mapper.DtoMapper.toLyrics
import app.renlevo.android.api.mapper.DtoMapper.toLyricsFromText
import app.renlevo.android.api.mapper.DtoMapper.toPlaylist
import app.renlevo.android.api.mapper.DtoMapper.toRadioStation
import app.renlevo.android.api.mapper.DtoMapper.toTrack
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.AlbumEditCallbacks
import app.renlevo.android.model.AlbumInfo
import app.renlevo.android.model.AlbumStarEvents
import app.renlevo.android.model.Artist
import app.renlevo.android.model.CustomHeaders
import app.renlevo.android.model.DateTimeParser
import app.renlevo.android.model.DirectoryEntry
import app.renlevo.android.model.FetchBatch
import app.renlevo.android.model.Genre
import app.renlevo.android.model.JukeboxAction
import app.renlevo.android.model.JukeboxState
import app.renlevo.android.model.LoadGate
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.OpenSubsonicExtension
import app.renlevo.android.model.PlayQueue
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.SearchCategory
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.SelectionState
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.ServerInfo
import app.renlevo.android.model.Share
import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackIdSets
import app.renlevo.android.model.User
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The client for one Subsonic / OpenSubsonic server, over OkHttp. Custom headers from the server
 * config are added to requests.
 */
class SubsonicClient(
    private val serverConfig: ServerConfig,
    private val httpClient: OkHttpClient,
    username: String? = null,
    private val userAgent: String = "RenleVo",
    private val maxQueueEntries: Int = 500,
    private val retryDelayMs: Long = 1_000L,
) {

    /**
     * Builds every request URL for this client. sendRequest may call disableTokenAuth on this same
     * instance, so it is shared by all calls made through the client.
     */
    private val auth = SubsonicAuth(serverConfig, username)

    // The name requests are made for; the configured one unless another is passed in
    private val username: String = username ?: serverConfig.username

    val baseUrl: String = serverConfig.baseUrl

    /**
     * Decoding is deliberately tolerant: unknown keys are ignored, a null or invalid value for a
     * field with a default takes the default, and absent nulls are not required. NaN and Infinity
     * are accepted as floats.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        prettyPrint = false
        // Ids arrive as numbers from some servers and as strings from others.
        isLenient = true
        allowSpecialFloatingPointValues = true
        allowStructuredMapKeys = true
    }

    /**
     * Exposes the same configured Json so code outside this class decodes with identical leniency
     * settings.
     */
    internal fun getJson(): Json = json

    /**
     * Null means the extension check has not yet produced a definite answer; true or false is
     * reused by every later supportsPlaybackReport call.
     */
    private var cachedPlaybackReportSupport: Boolean? = null

    fun getUserAgent(): String = userAgent

    /**
     * A server error status in the ping reply does not reach this line, because sendRequest
     * already throws for any envelope that is not ok.
     */
    suspend fun ping(): PingResult {
        val envelope = decodeEnvelope(sendRequest("ping"))
        return PingResult(envelope.type, envelope.serverVersion, envelope.openSubsonic)
    }

    /**
     * Makes two requests in sequence. A failing ping throws out of this method, while a failing
     * extensions call only leaves the extension list empty.
     */
    suspend fun getServerInfo(): ServerInfo {
        val envelope = decodeEnvelope(sendRequest("ping"))

        // Extensions are optional: any failure falls back to an empty list.
        val extensions = runCatching {
            val body = sendRequest("getOpenSubsonicExtensions")
            val extensionsEnvelope = withContext(Dispatchers.Default) {
                decodeBody(body, OpenSubsonicExtensionsPayload.serializer())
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
     * Collapses startScan's Result to a flag, so the cause of a failure is lost here.
     */
    suspend fun triggerScan(fullScan: Boolean): Boolean {
        return startScan(fullScan).isSuccess
    }

    /**
     * Any exception from sendRequest, including a server error envelope, is captured in the
     * returned Result instead of being thrown.
     */
    suspend fun startScan(fullScan: Boolean): Result<Unit> = runCatching {
        val params = if (fullScan) mapOf("fullScan" to "true") else emptyMap()
        sendRequest("startScan", params)
        Unit
    }

    // Returns null when the request or decoding fails
    suspend fun getScanStatus(): ScanStatus? = runCatching {
        val body = sendRequest("getScanStatus")
        val payload = withContext(Dispatchers.Default) {
            decodeBody(body, ScanStatusPayload.serializer())
        }
        // Scan counters are copied as given. For example, an elapsedTime of 2_500_000_000 becomes
        // 2.5, and a missing elapsedTime stays null.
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

    /** Like [getScanStatus], but a failed request or decode throws instead of giving null. */
    suspend fun getScanStatus3(): ScanStatus =
        getScanStatus() ?: throw ApiErrors.ApiException(-1, "no scan status")

    companion object {
        private const val CLIENT_NAME = "RenleVo"

        // Only an IOException maps to false. Any 2xx status counts as reachable, and the response
        // is closed by use.
        suspend fun isReachable(url: String, client: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                false
            }
        }

        /**
         * Tests connectivity by calling ping endpoint
         */
        suspend fun testConnection(baseUrl: String, httpClient: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            try {
                val url = baseUrl.removeSuffix("/")
                val apiUrl = "$url/rest/ping.view"
                
                val request = Request.Builder()
                    .url(apiUrl)
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext false
                    
                    val body = response.body?.string() ?: return@withContext false
                    // This uses a fresh Json with only ignoreUnknownKeys set, not the client's
                    // lenient instance, and it reads just the error flag of the envelope.
                    val payload = Json { ignoreUnknownKeys = true }.decodeFromString<SubsonicErrorResponseEnvelope>(body)
                    
                    // Any exception in this block, including a decode failure or a non-JSON body,
                    // falls through to the catch and yields false.
                    !payload.subsonicResponse.isError
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    // --- Starred ---
    suspend fun getStarred(musicFolderIds: List<String> = emptyList()): app.renlevo.android.model.SearchResults {
        // Folder ids travel as repeated musicFolderId pairs through sendRequest's extraHeaders
        // list, which goes to auth.buildUrl and not to HTTP headers.
        val params = musicFolderParams(musicFolderIds)
        val body = sendRequest("getStarred2", extraHeaders = params)
        
        val dto = withContext(Dispatchers.Default) {
            decodeBody(body, Starred2Payload.serializer())
        }

        val starred = dto.starred2
        return app.renlevo.android.model.SearchResults(
            artists = starred.artist.map { it.toArtist() },
            albums = starred.album.map { it.toAlbum() },
            tracks = starred.song.map { it.toTrack() }
        )
    }

    // --- Random and similar songs ---
    suspend fun getRandomSongs2(size: Int = 50, musicFolderId: String? = null, genre: String? = null, musicFolderIds: List<String> = emptyList()): List<app.renlevo.android.model.Track> {
        // A null or blank genre is omitted entirely, so the server picks from all genres. The size
        // is always sent.
        val params = mutableMapOf<String, String>().apply {
            put("size", size.toString())
            if (!genre.isNullOrBlank()) put("genre", genre)
        }
        // musicFolderIds wins over the single musicFolderId whenever the list is non-empty.
        val folderParams = musicFolderParams(musicFolderIds, musicFolderId)
        val body = sendRequest("getRandomSongs", extraParams = params, extraHeaders = folderParams)
        
        val dto = withContext(Dispatchers.Default) {
            decodeBody(body, RandomSongsPayload.serializer())
        }
        return dto.randomSongs.song.map { it.toTrack() }
    }

    /**
     * The count is passed through unchecked, and the result keeps the server's order and any
     * duplicate ids.
     */
    suspend fun getSimilarSongs(id: String, count: Int): List<app.renlevo.android.model.Track> {
        val params = mapOf("id" to id, "count" to count.toString())
        val body = sendRequest("getSimilarSongs2", extraParams = params)
        
        val dto = withContext(Dispatchers.Default) {
            decodeBody(body, SimilarSongs2Payload.serializer())
        }
        return dto.similarSongs2.song.map { it.toTrack() }
    }

    suspend fun getArtistInfo(id: String): app.renlevo.android.model.ArtistInfo {
        val params = mapOf("id" to id)
        val body = sendRequest("getArtistInfo2", extraParams = params)
        
        val dto = withContext(Dispatchers.Default) {
            decodeBody(body, ArtistInfo2Payload.serializer())
        }
        
        val info = dto.artistInfo2
        // The image falls back from large to medium to small. Similar artists with a blank id are
        // dropped before mapping.
        return app.renlevo.android.model.ArtistInfo(
            biography = info.biography,
            musicBrainzId = info.musicBrainzId,
            lastFmUrl = info.lastFmUrl,
            imageUrl = info.largeImageUrl ?: info.mediumImageUrl ?: info.smallImageUrl,
            similarArtist = info.similarArtist.filter { it.id.isNotBlank() }.map { it.toArtist() }
        )
    }

    suspend fun star(id: String, kind: StarKind = StarKind.SONG) {
        // splitIds may yield several ids. One star request is sent per id, in order, and a failing
        // request stops the remaining ones.
        val category = SearchCategory.splitIds(id)
        category.forEach { chunkId ->
            sendRequest(
                path = "star",
                extraParams = mapOf(kind.paramName() to chunkId),
                extraHeaders = emptyList(),
                clientName = CLIENT_NAME,
            )
        }
        // Album listeners are notified only after every request has succeeded, because an
        // exception from sendRequest skips this line.
        if (kind == StarKind.ALBUM) AlbumStarEvents.notifyChanged()
    }

    suspend fun unstar(id: String, kind: StarKind) {
        // Mirrors star: one unstar request per split id, sent in order. The album notification
        // fires only when all of them succeed.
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
        // The same rating is sent for every split id, one request each. No range check is done
        // here; the value is converted with toString as given.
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
        // With size null no size parameter is added, and the server chooses the image size.
        val extraParams = mutableMapOf("id" to coverArtId)
        size?.let { extraParams["size"] = it.toString() }
        return auth.buildUrl("getCoverArt", extraParams).toString()
    }

    fun streamUrl(
            trackId: String,
            quality: AudioQuality,
            timeOffsetSecs: Int? = null,
    ): String {
        // Only the parameters the quality defines are added. A maxBitRate or format of null leaves
        // that key out.
        val extraParams = mutableMapOf("id" to trackId)
        quality.maxBitRate()?.let { extraParams["maxBitRate"] = it.toString() }
        quality.format()?.let { extraParams["format"] = it }
        // A zero, negative or null offset sends no timeOffset, so playback starts at the
        // beginning.
        if (timeOffsetSecs != null && timeOffsetSecs > 0) {
            extraParams["timeOffset"] = timeOffsetSecs.toString()
        }
        return auth.buildUrl("stream", extraParams).toString()
    }

    fun downloadUrl(trackId: String, quality: AudioQuality): String {
        // With no format and no bitrate, the plain download endpoint serves the original file.
        if (quality.format() == null && quality.maxBitRate() == null) {
            return auth.buildUrl("download", mapOf("id" to trackId)).toString()
        }
        // The raw format with no bitrate cap also uses the download endpoint, sending format=raw
        // explicitly.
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
        // Any other quality needs transcoding, so it falls back to the stream URL without a time
        // offset.
        return streamUrl(trackId, quality)
    }

    /**
     * Runs the whole exchange on Dispatchers.IO and returns the raw body only when the envelope is
     * ok. Every error status becomes an exception: code 70 becomes NotFound, and any other code
     * becomes ApiException, with -1 when the envelope has no error block.
     */
    private suspend fun sendRequest(
        path: String,
        extraParams: Map<String, String> = emptyMap(),
        extraHeaders: List<Pair<String, String>> = emptyList(),
        clientName: String = CLIENT_NAME,
    ): String = withContext(Dispatchers.IO) {
        // extraParams is a map with one value per key, while extraHeaders is a list of pairs that
        // can repeat a key. Both go into the URL builder.
        val stream = auth.buildUrl(path, extraParams, extraHeaders, clientName)
        var body = executeRequest(buildRequest(stream))
        var envelope = decodeEnvelope(body)

        // Error 41: reset the auth and retry once if the rebuilt URL passes the check.
        if (
            !envelope.isOk() &&
            envelope.error?.code == 41 &&
            TokenAuth.usesTokenAuth(stream)
        ) {
            // This runs only when the first URL used token auth and the server answered error 41.
            // The auth object is switched before rebuilding, so the retry URL reflects the new
            // mode.
            auth.disableTokenAuth()
            val rebuilt = auth.buildUrl(
                path,
                extraParams,
                extraHeaders,
                clientName,
            )
            // The retry is sent only when the rebuilt URL really dropped token auth. Otherwise the
            // original 41 envelope is kept and reported below.
            if (!TokenAuth.usesTokenAuth(rebuilt)) {
                body = executeRequest(buildRequest(rebuilt))
                envelope = decodeEnvelope(body)
            }
        }

        // At most two HTTP calls happen per sendRequest: the first attempt and the single error-41
        // retry.
        if (envelope.isOk()) return@withContext body
        val err = envelope.error
        // NotFound is a distinct subtype so callers such as fetchPlaylistOrFallback can catch a
        // missing item separately from other server errors.
        if (err?.code == 70) throw ApiErrors.ApiException.NotFound(err.message ?: "not found")
        throw ApiErrors.ApiException(
            code = err?.code ?: -1,
            message = err?.message ?: "unknown server error",
        )
    }

    /**
     * Custom headers are matched against the final URL string, including its query.
     */
    private fun buildRequest(url: HttpUrl): Request {
        val builder = Request.Builder().url(url)
        return addHeaders(builder, url.toString()).build()
    }

    /**
     * User-Agent is set first. header() replaces any earlier value, so a custom header named
     * User-Agent would override it.
     */
    private fun addHeaders(builder: Request.Builder, url: String): Request.Builder =
        builder.header("User-Agent", userAgent).withCustomHeaders(url)

    suspend fun fetchUsername(): String {
        val response = sendRequest(
            path = "tokenInfo",
            extraParams = emptyMap(),
            extraHeaders = emptyList(),
            clientName = CLIENT_NAME,
        )
        val dto = withContext(Dispatchers.Default) { decodeBody(response, TokenInfoPayload.serializer()) }
        // A missing tokenInfo block, a missing username and a blank username all end in the same
        // ApiException.
        return dto.tokenInfo?.username?.takeIf { it.isNotBlank() }
            ?: throw ApiErrors.ApiException(-1, "missing tokenInfo")
    }

    private fun musicFolderParams(
        folders: List<String>,
        fallback: String? = null,
    ): List<Pair<String, String>> {
        // For example, folders ["1","2"] with fallback "9" give two musicFolderId pairs, "1" and
        // "2". Empty folders with fallback "9" give one pair, "9". Empty folders with no fallback
        // give none.
        val ids = if (folders.isEmpty()) listOfNotNull(fallback) else folders
        return ids.map { "musicFolderId" to it }
    }

    /**
     * sendRequest uses this to read the status and error code before any endpoint-specific
     * decoding.
     */
    private fun decodeEnvelope(body: String): SubsonicEnvelope =
        decodeBody(body, SubsonicEnvelope.serializer())

    /**
     * Decodes the object under "subsonic-response". Both exception types become DecodeException,
     * so callers only need to handle one decode failure type.
     */
    private fun <T> decodeBody(body: String, strategy: DeserializationStrategy<T>): T = try {
        // A body without "subsonic-response" decodes an empty object, so required fields then fail
        // as SerializationException. A root that is not an object throws IllegalArgumentException
        // from jsonObject.
        json.decodeFromJsonElement(strategy, json.parseToJsonElement(body).jsonObject["subsonic-response"] ?: JsonObject(emptyMap()))
    } catch (e: SerializationException) {
        throw ApiErrors.DecodeException(e)
    } catch (e: IllegalArgumentException) {
        throw ApiErrors.DecodeException(e)
    }

    /**
     * Custom headers from the saved server config that apply to [url]; empty when none do.
     */
    fun headersFor(url: String): Map<String, String> =
        CustomHeaders.forUrl(url, serverConfig.baseUrl, serverConfig.customHeaders) ?: emptyMap()

    /**
     * Each matching custom header replaces any same-named header already set on the builder.
     */
    private fun Request.Builder.withCustomHeaders(url: String): Request.Builder = apply {
        headersFor(url).forEach { header(it.key, it.value) }
    }

    private suspend fun executeRequest(request: Request): String {
        // Nothing is sent while AppMode reports a pending error; that error is thrown instead.
        AppMode.check()?.let { throw it }
        // The request is sent only after the AppMode check passes.
        return awaitBody(request)
    }

    /**
     * Bridges OkHttp's callback API into a suspending call. Transport failures surface as
     * ApiFailure, and the HTTP status code is never inspected here.
     */
    private suspend fun awaitBody(request: Request): String = suspendCancellableCoroutine { cont ->
        val call = httpClient.newCall(request)
        // Cancelling the coroutine cancels the in-flight OkHttp call, and the call then reports
        // through onFailure.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(ApiErrors.ApiFailure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response whatever happens. A null body resumes with an empty
                // string, which then fails envelope decoding.
                response.use {
                    try {
                        cont.resume(it.body?.string().orEmpty())
                    } catch (e: IOException) {
                        cont.resumeWithException(ApiErrors.ApiFailure(e))
                    }
                }
            }
        })
    }

    /**
     * Asks search3 for songs only, with zero artists and zero albums, and pages through results
     * with the batch's offset.
     */
    internal suspend fun searchTracks(batch: FetchBatch.Search, musicFolderId: String?): List<Track> =
        search(batch.query, 0, 0, batch.songCount, musicFolderId, batch.offset).tracks

    /** Decoded playlist with its tracks, the count of songs that could not be decoded and the server's songCount (null when absent). */
    data class PlaylistRead(
        val playlist: Playlist,
        val tracks: List<Track>,
        val undecodableSongCount: Int,
        val serverSongCount: Int?,
    )

    // ── Music folders ──────────────────────────────────────────────────────

    suspend fun fetchMusicFolders(): List<MusicFolder> {
        /**
         * Folder ids are converted with toString, so numeric and string ids both end up as strings
         * in MusicFolder.
         */
        val body = sendRequest("getMusicFolders")
        val parsed = withContext(Dispatchers.Default) { parseMusicFoldersResponse(body) }
        return parsed.musicFolders.musicFolder.map { MusicFolder(id = it.id.toString(), name = it.name) }
    }

    // ── Artist list ────────────────────────────────────────────────────────

    /**
     * Returns all artists from the `getIndexes` endpoint, optionally limited to
     * [musicFolderId]. The index buckets are flattened into one list.
     */
    suspend fun listArtistIndexes(musicFolderId: String?): List<Artist> {
        // The folder key is added only when an id is given; without it, getIndexes covers all
        // folders.
        val params = buildMap {
            if (musicFolderId != null) put("musicFolderId", musicFolderId)
        }
        val body = sendRequest("getIndexes", params)
        val parsed = withContext(Dispatchers.Default) {
            getIndexes(body, this)
        }
        // Bucket order and artist order within each bucket are kept. Duplicates across buckets are
        // not removed here.
        return parsed.indexes.index.flatMap { bucket ->
            bucket.artist.map { dto -> dto.toArtist() }
        }
    }

    // ── Directory traversal ────────────────────────────────────────────────

    suspend fun getMusicDirectory(dirId: String): Pair<List<DirectoryEntry>, List<Track>> {
        val body = sendRequest("getMusicDirectory", mapOf("id" to dirId))
        val parsed = withContext(Dispatchers.Default) { decodeBody(body, DirectoryPayload.serializer()) }
        val dir = parsed.directory
        // Children are split by isDir, with the server order kept inside each list. Folders keep
        // only id, title and cover art.
        val subdirs = dir.child.filter { it.isDir }.map { DirectoryEntry(it.id, it.title, it.coverArt) }
        val files = dir.child.filter { !it.isDir }.map { it.toTrack() }
        return subdirs to files
    }

    // ── Artist / album browsing ────────────────────────────────────────────

    /**
     * Returns the artists from the `getArtists` endpoint for the given folders,
     * keeping only the first entry for each artist id.
     */
    suspend fun listDistinctArtists(
        musicFolderId: String? = null,
        musicFolderIds: List<String> = emptyList()
    ): List<Artist> {
        val params = musicFolderParams(musicFolderIds, musicFolderId)
        val body = sendRequest("getArtists", extraHeaders = params)
        // FetchArtists decodes the body in the Default dispatcher, and only its artists.index list
        // is used below.
        val parsed = withContext(Dispatchers.Default) { FetchArtists(this@SubsonicClient, body).execute(this) }
        // Flattening keeps index order, and distinctBy keeps the first artist seen for each id.
        return parsed.artists.index
            .flatMap { it.artist }
            .map { it.toArtist() }
            .distinctBy { it.id }
    }

    /**
     * Returns the artist [artistId] and its albums, queried with all of
     * [musicFolderIds] and keeping only the first entry for each album id.
     */
    suspend fun getArtistDetail(artistId: String, musicFolderIds: List<String> = emptyList()): Pair<Artist, List<Album>> {
        val params = mapOf("id" to artistId)
        // Here there is no single-folder fallback: an empty list sends no folder parameter.
        val extra = musicFolderParams(musicFolderIds)
        val body = sendRequest("getArtist", params, extra)
        val parsed = withContext(Dispatchers.Default) { decodeBody(body, ArtistPayload.serializer()) }
        val artistDto = parsed.artist
        val artist = artistDto.toArtist()
        val albums = artistDto.album
            .map { it.toAlbum() }
            .distinctBy { it.id }
        return artist to albums
    }

    /**
     * Loads one page of albums from getAlbumList2, keeping only the first album for each id.
     */
    suspend fun loadAlbumList(
        type: AlbumCategory,
        size: Int = 50,
        offset: Int = 0,
        genre: String? = null,
        musicFolderId: String? = null,
        folderIds: List<String> = emptyList(),
        fromYear: Int? = null,
        toYear: Int? = null,
    ): List<Album> {
        // type, size and offset are always sent, even when the offset is 0.
        val params = buildMap {
            put("type", type.key)
            put("size", size.toString())
            put("offset", offset.toString())
            // The genre is sent only for the BY_GENRE category; for other types it is ignored.
            if (type == AlbumCategory.BY_GENRE && genre != null) {
                put("genre", genre)
            }
            if (type.usesServerYearFilter) {
                // Without a complete range, send the widest span (9999 down to 0).
                val hasRange = fromYear != null && toYear != null
                // If only one of fromYear or toYear is given, both are replaced, so fromYear=1990
                // with toYear=null still sends 9999 and 0.
                put("fromYear", (if (hasRange) fromYear!! else 9999).toString())
                put("toYear", (if (hasRange) toYear!! else 0).toString())
            }
        }
        val folderParams = musicFolderParams(folderIds, musicFolderId)
        val responseText = sendRequest("getAlbumList2", params, folderParams)
        val payload = withContext(Dispatchers.Default) {
            decodeBody(responseText, AlbumList2Payload.serializer())
        }
        val albums = payload.albumList2.album.map { it.toAlbum() }
        // distinctBy keeps the first album per id in this page only, so a page can hold fewer than
        // size albums.
        return albums.distinctBy { it.id }
    }

    suspend fun loadAlbumWithTracks(albumId: String): Pair<Album, List<Track>> {
        // Merged album: load each member album in turn and combine the results.
        SearchCategory.membersOf(albumId)?.let { members ->
            return LoadGate.mergeMembers(albumId, members.map { loadAlbumWithTracks(it) }, members)
                ?: throw IllegalStateException("merged album $albumId has no members")
        }
        // This is the plain path for a single album id. The album and its songs come from one
        // getAlbum reply, with the songs in server order.
        val params = mapOf("id" to albumId)
        val responseText = sendRequest("getAlbum", params)
        val payload = withContext(Dispatchers.Default) {
            decodeBody(responseText, AlbumPayload.serializer())
        }
        val dto = payload.album
        val album = dto.toAlbum()
        val tracks = dto.song.map { it.toTrack() }
        return album to tracks
    }

    suspend fun loadTopSongs(artist: String, count: Int = 50): List<Track> {
        // The artist is sent by name, not by id, as the getTopSongs endpoint takes it.
        val params = mapOf("artist" to artist, "count" to count.toString())
        val responseText = sendRequest("getTopSongs", params)
        val payload = withContext(Dispatchers.Default) {
            decodeBody(responseText, TopSongsPayload.serializer())
        }
        return payload.topSongs.song.map { it.toTrack() }
    }

    suspend fun createShare(songId: String, description: String? = null): Share {
        val params = mutableMapOf("id" to songId)
        if (!description.isNullOrBlank()) params["description"] = description
        // Only the first share whose url is not blank is used; a reply with none becomes an
        // ApiException.
        val share = sendRequest("createShare", params)
            .let { parseSharesResponse(it) }
            .shares.share.firstOrNull { s -> s.url.isNotBlank() }
            ?: throw ApiErrors.ApiException(-1, "The server created no share link.")
        return Share(share.id, share.url, share.description)
    }

    /** True once the server advertises version 1 of the playbackReport extension.
     *  Cached after the first successful check. */
    suspend fun supportsPlaybackReport(): Boolean {
        // A cached answer skips the network entirely.
        cachedPlaybackReportSupport?.let { return it }
        // Only cache a determinate answer — a failed probe must NOT pin
        // false for the whole session.
        val supported = runCatching {
            // Requires both a case-insensitive name match and version 1 in the advertised
            // versions. A server that lists only version 2 counts as unsupported.
            parseOpenSubsonicExtensionsResponse(sendRequest("getOpenSubsonicExtensions"))
                .openSubsonicExtensions
                .any { it.name.equals("playbackReport", ignoreCase = true) && 1 in it.versions }
        }.getOrNull() ?: return false
        // Caching happens only after a successful decode. A failed probe returned false above and
        // leaves the cache null, so the next call probes again.
        cachedPlaybackReportSupport = supported
        return supported
    }

    /** True/false when determined, null when the probe itself failed. */
    suspend fun supportsSonicSimilarity(): Boolean? = runCatching {
        // Unlike supportsPlaybackReport, no version is checked and nothing is cached, so every
        // call makes a request.
        parseOpenSubsonicExtensionsAltResponse(sendRequest("getOpenSubsonicExtensions"))
            .openSubsonicExtensions.any { it.name.equals("sonicSimilarity", ignoreCase = true) }
    }.getOrNull()

    /** Player state report (OpenSubsonic reportPlayback).
     *  Returns false when the server lacks the extension or the request fails. */
    suspend fun reportPlayback(songId: String, positionMs: Long, state: String): Boolean {
        // The first call may issue the extensions request before the report itself.
        if (!supportsPlaybackReport()) return false
        return runCatching {
            // Negative positions are clamped to 0, and ignoreScrobble is always true. Any failure,
            // including a server error envelope, becomes false.
            sendRequest(
                "reportPlayback",
                extraParams = mapOf(
                    "mediaId" to songId,
                    "mediaType" to "song",
                    "positionMs" to positionMs.coerceAtLeast(0).toString(),
                    "state" to state,
                    "ignoreScrobble" to "true",
                ),
            )
        }.isSuccess
    }

    // ---- play queue ----

    /**
     * Saves the current play queue to the server, limiting it to [maxQueueEntries] tracks
     * starting from the currently playing position.
     */
    suspend fun savePlayQueue(trackIds: List<String>, currentId: String?, position: Long): Boolean {
        // An empty queue sends nothing and reports false.
        if (trackIds.isEmpty()) return false
        // Limit to maxQueueEntries starting from currently playing position
        val startIndex = currentId?.let { trackIds.indexOf(it).takeIf { idx -> idx >= 0 } } ?: 0
        // For example, ids [a,b,c,d] with current c and maxQueueEntries 2 give start index 2 and
        // send [c,d]. An unknown or null current starts at index 0.
        val limited = trackIds.drop(startIndex).take(maxQueueEntries)
        return runCatching {
            val params = buildMap {
                currentId?.let { put("current", it) }
                // A negative position is sent as 0. current is omitted when null.
                put("position", maxOf(position, 0L).toString())
            }
            val songPairs = limited.map { "id" to it }
            sendRequest("savePlayQueue", params, songPairs)
            true
        }.getOrDefault(false)
    }

    /** Loads and parses the server's saved play queue. Returns null on failure. */
    suspend fun getPlayQueue2(): PlayQueue? = runCatching {
        // Any failure, from request to decode, gives null instead of throwing.
        val raw = sendRequest("getPlayQueue")
        val dto = withContext(Dispatchers.Default) {
            decodeBody(raw, PlayQueuePayload.serializer())
        }.playQueue
        // ids and tracks are built from the same entry list, so they stay index-aligned. A missing
        // position becomes 0.
        PlayQueue(
            ids = dto.entry.map { it.id },
            tracks = dto.entry.map { it.toTrack() },
            current = dto.current,
            position = dto.position ?: 0L,
            changed = dto.changed?.let { DateTimeParser.parseMillis(it) },
            changedBy = dto.changedBy,
        )
    }.getOrNull()

    /** Fetches currently-playing users. Returns empty list on error. */
    suspend fun getNowPlaying2(): List<SelectionState> = runCatching {
        // Any request or decode failure returns an empty list, so callers cannot tell an error
        // from nobody playing.
        val raw = sendRequest("getNowPlaying")
        val dto = withContext(Dispatchers.Default) {
            decodeBody(raw, NowPlayingPayload.serializer())
        }
        // Each entry is mapped to a minimal Track with the user's player details. A missing
        // minutesAgo becomes 0.
        dto.nowPlaying.entry.map { np ->
            SelectionState(
                track = Track(
                    id = np.id,
                    title = np.title,
                    album = np.album,
                    artist = np.artist,
                    albumId = np.albumId,
                    artistId = np.artistId,
                    coverArtId = np.coverArt,
                    duration = np.duration,
                ),
                username = np.username,
                minutesAgo = np.minutesAgo ?: 0,
                playerId = np.playerId,
                playerName = np.playerName,
                positionMillis = np.positionMs,
                status = np.state,
            )
        }
    }.getOrDefault(emptyList())

    // ---- playlists ----

    /**
     * Fetches all playlists from the server.
     */
    suspend fun getPlaylists2(): List<Playlist> {
        // Returns the playlists without their songs. Errors propagate to the caller.
        val raw = sendRequest("getPlaylists")
        return withContext(Dispatchers.Default) {
            decodeBody(raw, PlaylistsPayload.serializer())
        }.playlists.playlist.map { it.toPlaylist() }
    }

    /**
     * Fetches a playlist with its tracks.
     */
    suspend fun getPlaylistWithTracks(id: String): Pair<Playlist, List<Track>> {
        // Drops the undecodable count and the server song count that fetchPlaylist also reports.
        val read = fetchPlaylist(id)
        return read.playlist to read.tracks
    }

    /**
     * Errors propagate to the caller; the genres keep the server's order.
     */
    suspend fun fetchGenres(): List<Genre> {
        val body = sendRequest("getGenres")
        val payload = withContext(Dispatchers.Default) {
            decodeBody(body, GenresPayload.serializer())
        }
        return payload.genres.genre.map { it.toGenre() }
    }

    /** Une page de pistes d'un genre, sans doublons d'id. `musicFolderId`
     *  = dossier(s) bibliothèque. */
    suspend fun fetchSongsByGenre(
        genre: String,
        count: Int,
        offset: Int,
        musicFolderId: List<String> = emptyList(),
    ): List<Track> {
        // The folder list has no single-id fallback; an empty list sends no folder parameter.
        val body = sendRequest(
            "getSongsByGenre",
            mapOf("genre" to genre, "count" to count.toString(), "offset" to offset.toString()),
            musicFolderParams(musicFolderId),
        )
        val payload = withContext(Dispatchers.Default) {
            decodeBody(body, SongsByGenrePayload.serializer())
        }
        // Duplicates are removed within this page only.
        return payload.songsByGenre.song.map { it.toTrack() }.distinctBy { it.id }
    }

    /** Accumule les pistes d'un genre par lots, jusqu'à `max`. */
    suspend fun fetchTracksPaged(
        genre: String,
        pageSize: Int = 500,
        max: Int = 5000,
        musicFolderId: List<String> = emptyList(),
    ): List<Track> {
        // Keeps requesting pages until at least max tracks are collected or a page comes back
        // shorter than pageSize.
        val all = mutableListOf<Track>()
        var offset = 0
        while (all.size < max) {
            val page = fetchSongsByGenre(genre, pageSize, offset, musicFolderId)
            all.addAll(page)
            // A short page ends the loop. Because pages are deduplicated first, duplicates inside
            // a page also shorten it.
            if (page.size < pageSize) break
            offset += pageSize
        }
        // For example, max 1200 with pageSize 500 collects 1500 tracks over three pages and trims
        // to 1200. Duplicates across pages are kept.
        return if (all.size > max) all.take(max) else all
    }

    /**
     * Any error, including a NotFound for an unknown id, propagates from sendRequest.
     */
    suspend fun fetchSong(id: String): Track {
        val body = sendRequest("getSong", mapOf("id" to id))
        val payload = withContext(Dispatchers.Default) {
            decodeBody(body, SongPayload.serializer())
        }
        return payload.song.toTrack()
    }

    /** Résout une playlist via getPlaylist, avec ses pistes. */
    suspend fun fetchPlaylist(id: String): PlaylistRead {
        val body = sendRequest("getPlaylist", mapOf("id" to id))
        val payload = withContext(Dispatchers.Default) {
            decodeBody(body, PlaylistPayload.serializer())
        }.playlist
        // undecodableSongCount and songCount come from the payload untouched, so callers can
        // compare them with tracks.size.
        return PlaylistRead(
            playlist = payload.toPlaylist(),
            tracks = payload.entry.items.map { it.toTrack() },
            undecodableSongCount = payload.entry.undecodableCount,
            serverSongCount = payload.songCount,
        )
    }

    /** Comme [fetchPlaylist] ; si la playlist est introuvable, réessaie avec
     *  l'identifiant de repli, sinon renvoie l'erreur d'origine. */
    suspend fun fetchPlaylistOrFallback(id: String): PlaylistRead {
        // Only a NotFound triggers the fallback; every other failure of the first fetch propagates
        // as it is.
        try {
            return fetchPlaylist(id)
        } catch (e: ApiErrors.ApiException.NotFound) {
            // Without an alternate id, the original NotFound is rethrown.
            val alternate = TrackIdSets.alternatePlaylistId(id) ?: throw e
            // An ApiException from the alternate attempt is dropped so that the caller sees the
            // first NotFound. Other exception types are not caught here.
            try {
                return fetchPlaylist(alternate)
            } catch (ignored: ApiErrors.ApiException) {
            }
            throw e
        }
    }

    /** Sélection d'édition d'album construite à partir d'une playlist résolue. */
    fun buildAlbumEdit(id: String, pl: PlaylistRead): AlbumEditCallbacks.Selection {
        // Only the ids of the decoded tracks are kept. truncated is always false for a selection
        // built this way.
        val tracks = pl.tracks.map { it.id }
        return AlbumEditCallbacks.Selection(
            playlistId = id,
            knownTrackIds = tracks,
            serverSongCount = pl.serverSongCount,
            undecodableSongCount = pl.undecodableSongCount,
            truncated = false,
        )
    }

    /**
     * The given id is sent as the id parameter of getAlbumInfo2.
     */
    suspend fun getAlbumInfo2(songId: String): AlbumInfo {
        val raw = sendRequest(path = "getAlbumInfo2", extraParams = mapOf("id" to songId))
        val result = withContext(Dispatchers.Default) {
            try {
                // Unlike decodeBody, a missing "subsonic-response" throws ParseError directly, and
                // both decoder exceptions become ParseError instead of DecodeException.
                json.parseToJsonElement(raw).jsonObject["subsonic-response"]?.jsonObject?.let {
                    json.decodeFromJsonElement(AlbumInfo2Payload.serializer(), it)
                } ?: throw ApiErrors.ParseError()
            } catch (e: SerializationException) {
                throw ApiErrors.ParseError(e)
            } catch (e: IllegalArgumentException) {
                throw ApiErrors.ParseError(e)
            }
        }
        val albumInfo = result.albumInfo
        // The image falls back from large to medium to small, as in getArtistInfo.
        return AlbumInfo(
            notes = albumInfo.notes,
            musicBrainzId = albumInfo.musicBrainzId,
            lastFmUrl = albumInfo.lastFmUrl,
            imageUrl = albumInfo.largeImageUrl ?: albumInfo.mediumImageUrl ?: albumInfo.smallImageUrl,
        )
    }

    /**
     * Uses the same ParseError decoding pattern as getAlbumInfo2, so a missing "subsonic-response"
     * fails here too.
     */
    suspend fun getInternetRadioStations2(): List<RadioStation> {
        val raw = sendRequest(path = "getInternetRadioStations")
        val result = withContext(Dispatchers.Default) {
            try {
                json.parseToJsonElement(raw).jsonObject["subsonic-response"]?.jsonObject?.let {
                    json.decodeFromJsonElement(InternetRadioPayload.serializer(), it)
                } ?: throw ApiErrors.ParseError()
            } catch (e: SerializationException) {
                throw ApiErrors.ParseError(e)
            } catch (e: IllegalArgumentException) {
                throw ApiErrors.ParseError(e)
            }
        }
        return result.internetRadioStations.internetRadioStation.map { it.toRadioStation() }
    }

    /**
     * Nothing is decoded from the reply; success just means sendRequest did not throw.
     */
    suspend fun createRadioStation(name: String, streamUrl: String, homepageUrl: String?) {
        sendRequest(path = "createInternetRadioStation", extraParams = buildRadioStationParams(name, streamUrl, homepageUrl))
    }

    /**
     * The id is merged into the same map as the station fields.
     */
    suspend fun updateRadioStation(id: String, name: String, streamUrl: String, homepageUrl: String?) {
        sendRequest(
            path = "updateInternetRadioStation",
            extraParams = buildRadioStationParams(name, streamUrl, homepageUrl) + ("id" to id),
        )
    }

    suspend fun deleteRadioStation(id: String) {
        sendRequest(path = "deleteInternetRadioStation", extraParams = mapOf("id" to id))
    }

    /**
     * A null or blank homepage leaves the key out of the request.
     */
    private fun buildRadioStationParams(name: String, streamUrl: String, homepageUrl: String?): Map<String, String> =
        buildMap {
            put("name", name)
            put("streamUrl", streamUrl)
            homepageUrl?.takeIf { it.isNotBlank() }?.let { put("homepageUrl", it) }
        }

    /**
     * Defaults to the configured username, not to the name passed to the constructor.
     */
    suspend fun getUser2(username: String = serverConfig.username): User {
        val raw = sendRequest(path = "getUser", extraParams = mapOf("username" to username))
        val result = withContext(Dispatchers.Default) {
            try {
                json.parseToJsonElement(raw).jsonObject["subsonic-response"]?.jsonObject?.let {
                    json.decodeFromJsonElement(UserPayload.serializer(), it)
                } ?: throw ApiErrors.ParseError()
            } catch (e: SerializationException) {
                throw ApiErrors.ParseError(e)
            } catch (e: IllegalArgumentException) {
                throw ApiErrors.ParseError(e)
            }
        }
        // A blank username in the reply falls back to the requested name.
        return User(
            username = result.user.username.ifBlank { username },
            isAdmin = result.user.adminRole,
        )
    }

    suspend fun updatePlaylist(playlistId: String, songIdsToAdd: List<String>) {
        // An empty list returns without any request.
        if (songIdsToAdd.isEmpty()) return
        // Each song id goes in as its own songIdToAdd pair, so many songs can be added in one
        // call.
        sendRequest(
            path = "updatePlaylist",
            extraParams = mapOf("playlistId" to playlistId),
            extraHeaders = songIdsToAdd.map { "songIdToAdd" to it },
        )
    }

    /**
     * Songs are sent as repeated songId pairs, and the new playlist's id is read from the reply.
     */
    suspend fun createPlaylist(name: String, songIds: List<String> = emptyList()): String {
        val raw = sendRequest(
            path = "createPlaylist",
            extraParams = mapOf("name" to name),
            extraHeaders = songIds.map { "songId" to it },
        )
        val result = withContext(Dispatchers.Default) {
            try {
                json.parseToJsonElement(raw).jsonObject["subsonic-response"]?.jsonObject?.let {
                    json.decodeFromJsonElement(PlaylistPayload.serializer(), it)
                } ?: throw ApiErrors.ParseError()
            } catch (e: SerializationException) {
                throw ApiErrors.ParseError(e)
            } catch (e: IllegalArgumentException) {
                throw ApiErrors.ParseError(e)
            }
        }
        return result.playlist.id
    }

    suspend fun deletePlaylist(id: String) {
        sendRequest(path = "deletePlaylist", extraParams = mapOf("id" to id))
    }

    /**
     * Uses createPlaylist with playlistId instead of name, which the Subsonic API treats as
     * replacing the songs of an existing playlist. An empty list sends no songId pairs.
     */
    suspend fun replacePlaylistSongs(playlistId: String, songIds: List<String>) {
        sendRequest(
            path = "createPlaylist",
            extraParams = mapOf("playlistId" to playlistId),
            extraHeaders = songIds.map { "songId" to it },
        )
    }

    /** Update the name/comment/public flags of an existing playlist. */
    suspend fun updatePlaylist(
        playlistId: String,
        name: String? = null,
        comment: String? = null,
        isPublic: Boolean? = null,
    ) {
        // Only the non-null fields are sent, so a null argument leaves that property unchanged on
        // the server. Public is sent as "true" or "false".
        val base = mutableMapOf("playlistId" to playlistId)
        name?.let { base["name"] = it }
        comment?.let { base["comment"] = it }
        isPublic?.let { base["public"] = it.toString() }
        sendRequest("updatePlaylist", base)
    }

    /**
     * Remove songs from a playlist by their indexes. Indexes are sorted
     * descending before sending.
     */
    suspend fun removeSongsFromPlaylist(playlistId: String, indexes: List<Int>) {
        // An empty index list returns without any request.
        if (indexes.isEmpty()) return
        val base = mapOf("playlistId" to playlistId)
        // For example, [1,4,2] is sent as 4,2,1. If the server removes entries one by one in this
        // order, each removal leaves the lower indexes in place.
        val extra = indexes.sortedDescending().map { "songIndexToRemove" to it.toString() }
        sendRequest("updatePlaylist", base, extra)
    }

    /**
     * Searches the Subsonic server for a query with offset support and artist/album details.
     */
    suspend fun search(
        query: String,
        artistCount: Int = 10,
        albumCount: Int = 30,
        songCount: Int = 30,
        folderId: String? = null,
        songOffset: Int = 0,
        folderIds: List<String> = emptyList(),
    ): SearchResults {
        // All counts are always sent, so a count of 0 asks the server for none of that kind.
        val params = mutableMapOf(
            "query" to query,
            "artistCount" to artistCount.toString(),
            "albumCount" to albumCount.toString(),
            "songCount" to songCount.toString(),
        )
        // A songOffset of zero or less is left out.
        if (songOffset > 0) params["songOffset"] = songOffset.toString()

        // folderIds takes priority over folderId whenever it is non-empty.
        val extra = musicFolderParams(folderIds, folderId)

        val element = sendRequest("search3", params, extra)
        val payload: SearchResult3Payload = withContext(Dispatchers.Default) {
            parseSearchResponse(element)
        }
        val sr3 = payload.searchResult3
        return SearchResults(
            artists = sr3.artist.map { it.toArtist() },
            albums  = sr3.album.map { it.toAlbum() },
            tracks  = sr3.song.map { it.toTrack() },
        )
    }

    /**
     * Fetches tracks for each of [folderIds] (or once without a folder if the list
     * is empty) using a FetchBatch. Failed folders are skipped and duplicates by id removed.
     */
    suspend fun fetchTracks(
        count: Int,
        batchSize: Int,
        folderIds: List<String>,
    ): List<Track> {
        // One batch is built from count and batchSize and reused for every folder.
        val batch = FetchBatch.Builder.of(count, batchSize)
        return if (folderIds.isEmpty()) {
            // With no folders, a failure propagates and no deduplication is applied.
            batch.searchTracks(this, null)
        } else {
            // Each folder is queried in turn, and a folder that fails adds nothing. The first
            // track seen for each id is kept across folders.
            folderIds.flatMap { fid ->
                runCatching { batch.searchTracks(this, fid) }.getOrDefault(emptyList())
            }.distinctBy { it.id }
        }
    }

    /** Fetch lyrics from the server (`getLyricsBySongId`). Returns null if unavailable. */
    suspend fun getLyrics2(songId: String): Lyrics? {
        // enhanced=true is always requested.
        val params = mapOf("id" to songId, "enhanced" to "true")
        val element = sendRequest("getLyricsBySongId", params)
        val payload: LyricsListPayload = withContext(Dispatchers.Default) {
            LyricsLambda(this@SubsonicClient, element).execute(this)
        }
        // Prefer kind "main", then an entry without a kind, then the first entry.
        val structured = payload.lyricsList.structuredLyrics
        val dto = structured.firstOrNull { it.kind.equals("main", ignoreCase = true) }
            ?: structured.firstOrNull { it.kind == null }
            ?: structured.firstOrNull()
            ?: return null
        // A chosen entry that maps to empty lyrics gives null; other entries are not tried.
        return dto.toLyrics().takeIf { !it.isEmpty }
    }

    // ── Lyrics ─────────────────────────────────────────────────────────────────

    suspend fun fetchLyrics(artist: String?, title: String?): Lyrics? {
        // Null artist or title keys are omitted instead of sent empty.
        val params = mutableMapOf<String, String>()
        artist?.let { params["artist"] = it }
        title?.let { params["title"] = it }

        val body = sendRequest("getLyrics", params)
        val decoded = withContext(Dispatchers.Default) { FetchLyrics(this@SubsonicClient, body).execute(this) }
        // The plain text lyrics are converted as given, with no null or empty check here.
        return decoded.lyrics.toLyricsFromText()
    }

    // ── Jukebox ─────────────────────────────

    suspend fun jukeboxControl(
        controlAction: JukeboxAction,
        trackIds: List<String> = emptyList(),
        trackIndex: Int? = null,
        positionSeconds: Int? = null,
        gain: Float? = null
    ): JukeboxState? {
        // Builds and sends one jukeboxControl request, and every failure apart from cancellation
        // returns null.
        return try {
            val params = mutableMapOf<String, String>()
            params["action"] = controlAction.queryValue()
            trackIndex?.let { params["index"] = it.toString() }
            positionSeconds?.let { params["offset"] = it.toString() }
            // Gain is clamped to the range 0 to 1, so 1.5 is sent as 1.0 and -0.2 as 0.0.
            gain?.let { params["gain"] = it.coerceIn(0f, 1f).toString() }

            val idParams = trackIds.map { "id" to it }
            val body = sendRequest("jukeboxControl", params, idParams)
            val decoded = parseJukeboxResponse(body)

            // Prefer the playlist block; fall back to the status block.
            val status = decoded.jukeboxStatus
            val playlist = decoded.jukeboxPlaylist

            // When neither block is present, the result is null, just as for a failure.
            if (playlist != null) {
                JukeboxState(
                    currentIndex  = playlist.currentIndex,
                    playing       = playlist.playing,
                    gain          = playlist.gain,
                    positionSeconds = playlist.position,
                    playlist      = playlist.entry.map { it.toTrack() }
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
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine can stop; the broad catch below would
            // otherwise swallow it.
            throw e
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
        // At most two START requests are made, with retryDelayMs between them.
        val first = jukeboxControl(JukeboxAction.START)
        if (first != null) return first

        // Retry once after the configured delay
        delay(retryDelayMs)
        // The second result is returned as is, so null still means both attempts failed.
        return jukeboxControl(JukeboxAction.START)
    }

    /**
     * Only STATUS is sent, and any failure, including the server disabling the jukebox, reads as
     * unavailable.
     */
    suspend fun isJukeboxAvailable(): Boolean {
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
        // submission is always sent as "true" or "false".
        val params = mutableMapOf<String, String>()
        params["id"] = trackId
        params["submission"] = submission.toString()
        timeEpochMs?.let { params["time"] = it.toString() }
        // A position is only sent for a now-playing call (submission false), clamped at 0.
        if (!submission && positionSeconds != null) {
            params["position"] = positionSeconds.coerceAtLeast(0).toString()
        }
        sendRequest("scrobble", params)
    }

    // --- Public API methods ---

    // Each call unwraps the "subsonic-response" object and decodes it; parse failures become ApiException.

    @Throws(ApiException::class)
    suspend fun getCmc(response: String, scope: CoroutineScope): OpenSubsonicExtensionsPayload = scope.async {
        // The decoding runs as an async child of the given scope and is awaited here. An exception
        // is rethrown by await and, like any failed async child, also reaches the scope's Job.
        val payload: JsonObject = try {
            json.parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        try {
            json.decodeFromJsonElement<OpenSubsonicExtensionsPayload>(payload)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }.await()

    /**
     * Same two-step unwrap and decode as getCmc, for the tokenInfo reply.
     */
    @Throws(ApiException::class)
    suspend fun getTokenInfo(response: String, scope: CoroutineScope): TokenInfoPayload = scope.async {
        val payload: JsonObject = try {
            json.parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        try {
            json.decodeFromJsonElement<TokenInfoPayload>(payload)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }.await()

    /**
     * Same two-step unwrap and decode as getCmc, for getSongsByGenre replies.
     */
    @Throws(ApiException::class)
    suspend fun getSongsByGenre(response: String, scope: CoroutineScope): SongsByGenrePayload = scope.async {
        val payload: JsonObject = try {
            json.parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        try {
            json.decodeFromJsonElement<SongsByGenrePayload>(payload)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }.await()

    /**
     * Same two-step unwrap and decode as getCmc, for getStarred2 replies.
     */
    @Throws(ApiException::class)
    suspend fun getStarred2(response: String, scope: CoroutineScope): Starred2Payload = scope.async {
        val payload: JsonObject = try {
            json.parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        try {
            json.decodeFromJsonElement<Starred2Payload>(payload)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }.await()

    /**
     * Same two-step unwrap and decode as getCmc, for getTopSongs replies.
     */
    @Throws(ApiException::class)
    suspend fun getTopSongs(response: String, scope: CoroutineScope): TopSongsPayload = scope.async {
        val payload: JsonObject = try {
            json.parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        try {
            json.decodeFromJsonElement<TopSongsPayload>(payload)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }.await()

    /**
     * Same two-step unwrap and decode as getCmc, for getUser replies.
     */
    @Throws(ApiException::class)
    suspend fun getUser(response: String, scope: CoroutineScope): UserPayload = scope.async {
        val payload: JsonObject = try {
            json.parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        try {
            json.decodeFromJsonElement<UserPayload>(payload)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }.await()

    /**
     * listArtistIndexes calls this with the scope of its withContext block, so the async child
     * runs on Dispatchers.Default.
     */
    @Throws(ApiException::class)
    suspend fun getIndexes(response: String, scope: CoroutineScope): IndexesPayload = scope.async {
        val payload: JsonObject = try {
            json.parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        try {
            json.decodeFromJsonElement<IndexesPayload>(payload)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }.await()

  /**
   * Switches to Dispatchers.Default itself, so jukeboxControl can call it without wrapping. A
   * missing "subsonic-response" and both decoder exceptions become ApiException.
   */
  private suspend fun parseJukeboxResponse(body: String): JukeboxPayload {
    return withContext(Dispatchers.Default) {
      val root = try {
        json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
          ?: throw ApiException()
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
      try {
        // The target type comes from the function's return type through the reified
        // decodeFromJsonElement.
        json.decodeFromJsonElement(root)
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
    }
  }

  /**
   * Same unwrap and decode pattern as parseJukeboxResponse, used by fetchMusicFolders.
   */
  private suspend fun parseMusicFoldersResponse(body: String): MusicFoldersPayload {
    return withContext(Dispatchers.Default) {
      val root = try {
        json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
          ?: throw ApiException()
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
      try {
        json.decodeFromJsonElement(root)
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
    }
  }

  private suspend fun parseScanStatusResponse(body: String): ScanStatusPayload {
    return withContext(Dispatchers.Default) {
      val root = try {
        json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
          ?: throw ApiException()
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
      try {
        json.decodeFromJsonElement(root)
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
    }
  }

  /**
   * Same unwrap and decode pattern, used by search.
   */
  private suspend fun parseSearchResponse(body: String): SearchResult3Payload {
    return withContext(Dispatchers.Default) {
      val root = try {
        json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
          ?: throw ApiException()
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
      try {
        json.decodeFromJsonElement(root)
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
    }
  }

  /**
   * Used by supportsPlaybackReport. An ApiException thrown here is caught there by runCatching.
   */
  private suspend fun parseOpenSubsonicExtensionsResponse(body: String): OpenSubsonicExtensionsPayload {
    return withContext(Dispatchers.Default) {
      val root = try {
        json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
          ?: throw ApiException()
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
      try {
        json.decodeFromJsonElement(root)
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
    }
  }

  /**
   * Used by supportsSonicSimilarity, whose runCatching turns any exception from here into null.
   */
  private suspend fun parseOpenSubsonicExtensionsAltResponse(body: String): OpenSubsonicExtensionsPayload {
    return withContext(Dispatchers.Default) {
      val root = try {
        json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
          ?: throw ApiException()
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
      try {
        json.decodeFromJsonElement(root)
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
    }
  }

  /**
   * Used by createShare. Unlike the runCatching probes, its exceptions reach the caller.
   */
  private suspend fun parseSharesResponse(body: String): SharesPayload {
    return withContext(Dispatchers.Default) {
      val root = try {
        json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
          ?: throw ApiException()
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
      try {
        json.decodeFromJsonElement(root)
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
    }
  }
}
