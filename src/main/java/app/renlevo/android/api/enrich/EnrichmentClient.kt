package app.renlevo.android.api.enrich

import app.renlevo.android.api.SimilarTracks
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ListenerSource
import app.renlevo.android.model.Track
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to Last.fm (web API 2.0, signed with the app's key and secret) and ListenBrainz (with
 * the user's token) for the accounts [accounts] gives: linking, now playing and plays, loves,
 * similar tracks, album listener counts, artist biographies and the user's recent plays.
 *
 * Reads answer null or an empty list when a service is unavailable, not linked or fails. Linking
 * and sending plays throw, so callers can tell "no" from "could not ask".
 */
class EnrichmentClient(
    private val http: OkHttpClient,
    private val accounts: () -> EnrichmentAccounts,
    val endpoints: EnrichmentEndpoints = EnrichmentEndpoints.fromEnvironment(),
) {
    /** A Last.fm answer with an error code: 14 for a token not approved yet, 4 or 15 for a bad or expired one. */
    class LastFmException(val code: Int, message: String) : IOException(message)

    /** Similar tracks found in the library, per service, artist and title, for this session. */
    private val similarInLibrary = ConcurrentHashMap<String, List<Track>>()

    /** Last.fm can be used only with the app's API key and secret. */
    val lastFmAvailable: Boolean get() = endpoints.lastFmAvailable

    /** The services plays go to now: those linked (Last.fm only with the app's key). */
    fun linkedServices(): List<ListenerSource> {
        val linked = accounts()
        return buildList {
            if (linked.lastFmLinked && lastFmAvailable) add(ListenerSource.LASTFM)
            if (linked.listenBrainzLinked) add(ListenerSource.LISTENBRAINZ)
        }
    }

    // ---- Linking ----

    /** A request token for the user to approve in the browser (auth.getToken). */
    suspend fun lastFmToken(): String =
        decode<LfmTokenResponse>(lastFm(mapOf("method" to "auth.getToken"), signed = true, post = false))
            .token.ifBlank { throw IOException("Last.fm gave no token.") }

    /** The Last.fm page where the user approves [token]. */
    fun lastFmApprovalUrl(token: String): String =
        endpoints.lastFmAuthUrl.toHttpUrl().newBuilder()
            .addQueryParameter("api_key", endpoints.lastFmApiKey.orEmpty())
            .addQueryParameter("token", token)
            .build().toString()

    /** The user's name and session key once [token] is approved; null while it is not yet (auth.getSession). */
    internal suspend fun lastFmSession(token: String): LfmSession? {
        val body = try {
            lastFm(mapOf("method" to "auth.getSession", "token" to token), signed = true, post = false)
        } catch (e: LastFmException) {
            if (e.code == 14) return null
            throw e
        }
        return decode<LfmSessionResponse>(body).session?.takeIf { it.key.isNotBlank() && it.name.isNotBlank() }
            ?: throw IOException("Last.fm gave no session.")
    }

    /** The ListenBrainz user [token] belongs to; null when ListenBrainz does not accept it. */
    suspend fun listenBrainzUser(token: String): String? {
        val check = decode<LbTokenCheck>(listenBrainz("/1/validate-token", token))
        return check.userName?.takeIf { check.valid && it.isNotBlank() }
    }

    // ---- Plays ----

    /**
     * Tells each linked service that [title] by [artist] is playing (track.updateNowPlaying, a
     * playing_now listen). Returns the services that took it; a failure only leaves one out.
     */
    suspend fun nowPlaying(title: String, artist: String, album: String?, durationSeconds: Int?): List<ListenerSource> =
        linkedServices().filter { service ->
            runCatching {
                when (service) {
                    ListenerSource.LASTFM -> lastFm(
                        trackParams("track.updateNowPlaying", title, artist, album, durationSeconds),
                        signed = true,
                        post = true,
                    )
                    else -> submitListens("playing_now", title, artist, album, durationSeconds, null)
                }
            }.isSuccess
        }

    /** Counts a play of [title] by [artist] at [playedAtMs] on [service]; throws when it could not be sent. */
    suspend fun scrobble(
        service: ListenerSource,
        title: String,
        artist: String,
        album: String?,
        durationSeconds: Int?,
        playedAtMs: Long,
    ) {
        when (service) {
            ListenerSource.LASTFM -> lastFm(
                trackParams("track.scrobble", title, artist, album, durationSeconds) +
                    ("timestamp" to (playedAtMs / 1000L).toString()),
                signed = true,
                post = true,
            )
            ListenerSource.LISTENBRAINZ -> submitListens("single", title, artist, album, durationSeconds, playedAtMs)
            ListenerSource.SERVER -> throw IllegalArgumentException("The server counts plays through its own client.")
        }
    }

    private fun trackParams(method: String, title: String, artist: String, album: String?, durationSeconds: Int?) =
        buildMap {
            put("method", method)
            put("track", title)
            put("artist", artist)
            album?.takeIf { it.isNotBlank() }?.let { put("album", it) }
            durationSeconds?.takeIf { it > 0 }?.let { put("duration", it.toString()) }
            put("sk", accounts().lastFmSessionKey ?: throw IOException("Last.fm is not linked."))
        }

    private suspend fun submitListens(
        type: String,
        title: String,
        artist: String,
        album: String?,
        durationSeconds: Int?,
        playedAtMs: Long?,
    ) {
        val token = accounts().listenBrainzToken ?: throw IOException("ListenBrainz is not linked.")
        val body = buildJsonObject {
            put("listen_type", type)
            put(
                "payload",
                buildJsonArray {
                    add(
                        buildJsonObject {
                            playedAtMs?.let { put("listened_at", it / 1000L) }
                            putJsonObject("track_metadata") {
                                put("artist_name", artist)
                                put("track_name", title)
                                album?.takeIf { it.isNotBlank() }?.let { put("release_name", it) }
                                putJsonObject("additional_info") {
                                    put("media_player", CLIENT_NAME)
                                    put("submission_client", CLIENT_NAME)
                                    durationSeconds?.takeIf { it > 0 }?.let { put("duration_ms", it * 1000L) }
                                }
                            }
                        },
                    )
                },
            )
        }
        listenBrainz("/1/submit-listens", token, body)
    }

    // ---- Loves ----

    /** Loves (or, with [loved] false, un-loves) a track on each linked service; true when one took it. */
    suspend fun loveTrack(title: String, artist: String, loved: Boolean = true): Boolean =
        linkedServices().map { service ->
            runCatching {
                when (service) {
                    ListenerSource.LASTFM -> lastFm(
                        mapOf(
                            "method" to if (loved) "track.love" else "track.unlove",
                            "track" to title,
                            "artist" to artist,
                            "sk" to accounts().lastFmSessionKey.orEmpty(),
                        ),
                        signed = true,
                        post = true,
                    )
                    else -> {
                        val mbid = recordingMbid(artist, title) ?: throw IOException("ListenBrainz does not know this recording.")
                        val body = buildJsonObject {
                            put("recording_mbid", mbid)
                            put("score", if (loved) 1 else 0)
                        }
                        listenBrainz("/1/feedback/recording-feedback", accounts().listenBrainzToken, body)
                    }
                }
            }.isSuccess
        }.any { it }

    /** The tracks the user loved on [source], newest first; empty when not linked or unreachable. */
    suspend fun lovedTracks(source: ListenerSource, limit: Int = 500): List<LovedTrack> = runCatching {
        val linked = accounts()
        when (source) {
            ListenerSource.LASTFM -> {
                val user = linked.lastFmUsername?.takeIf { lastFmAvailable } ?: return emptyList()
                val page = decode<LfmLovedResponse>(
                    lastFm(
                        mapOf("method" to "user.getLovedTracks", "user" to user, "limit" to limit.coerceIn(1, 1000).toString()),
                        signed = false,
                        post = false,
                    ),
                ).lovedtracks?.track.orEmpty()
                page.mapNotNull { t ->
                    val artist = t.artist?.label ?: return@mapNotNull null
                    LovedTrack(t.name, artist, (t.date?.uts?.toLongOrNull() ?: 0L) * 1000L, ListenerSource.LASTFM)
                }
            }
            ListenerSource.LISTENBRAINZ -> {
                val user = linked.listenBrainzUsername ?: return emptyList()
                decode<LbFeedbackResponse>(
                    listenBrainz(
                        "/1/feedback/user/${encodePath(user)}/get-feedback",
                        linked.listenBrainzToken,
                        query = mapOf("score" to "1", "metadata" to "true", "count" to limit.coerceIn(1, 1000).toString()),
                    ),
                ).feedback.mapNotNull { f ->
                    val meta = f.trackMetadata?.takeIf { it.trackName.isNotBlank() && it.artistName.isNotBlank() }
                        ?: return@mapNotNull null
                    LovedTrack(meta.trackName, meta.artistName, f.created * 1000L, ListenerSource.LISTENBRAINZ)
                }.sortedByDescending { it.lovedAtMs }
            }
            ListenerSource.SERVER -> emptyList()
        }
    }.getOrElse { emptyList() }

    // ---- Reading ----

    /** Up to [limit] tracks Last.fm finds similar to [title] by [artist]; null when it can't be asked. */
    suspend fun similarTracks(artist: String, title: String, limit: Int): List<EnrichedTrack>? {
        if (!lastFmAvailable) return null
        return runCatching {
            decode<LfmSimilarResponse>(
                lastFm(
                    mapOf(
                        "method" to "track.getSimilar",
                        "artist" to artist,
                        "track" to title,
                        "limit" to limit.toString(),
                        "autocorrect" to "1",
                    ),
                    signed = false,
                    post = false,
                ),
            ).similartracks?.track.orEmpty().mapNotNull { it.toEnrichedTrack() }.take(limit)
        }.getOrNull()
    }

    /** Last.fm's figures for an album (its listener count); null when it can't be asked or has none. */
    internal suspend fun albumInfo(artist: String, album: String): LfmAlbum? {
        if (!lastFmAvailable) return null
        return runCatching {
            decode<LfmAlbumResponse>(
                lastFm(
                    mapOf("method" to "album.getInfo", "artist" to artist, "album" to album, "autocorrect" to "1"),
                    signed = false,
                    post = false,
                ),
            ).album
        }.getOrNull()
    }

    /** Last.fm's biography and similar artists for [artist]; null when it can't be asked or knows nothing. */
    suspend fun artistInfo(artist: String): ArtistEnrichment? {
        if (!lastFmAvailable) return null
        return runCatching {
            val found = decode<LfmArtistResponse>(
                lastFm(
                    mapOf("method" to "artist.getInfo", "artist" to artist, "autocorrect" to "1"),
                    signed = false,
                    post = false,
                ),
            ).artist ?: return null
            ArtistEnrichment(
                biography = found.bio?.summary?.takeIf { it.isNotBlank() },
                similarArtists = found.similar?.artist.orEmpty().mapNotNull { it.label },
            )
        }.getOrNull()
    }

    /**
     * The user's plays on each linked service between [fromMs] and [toMs] (either open), newest
     * first per service, up to [limit] each (Last.fm gives at most 200, ListenBrainz 1000). A
     * service that fails adds nothing.
     */
    suspend fun recentPlays(fromMs: Long? = null, toMs: Long? = null, limit: Int = 200): List<EnrichedTrack> {
        val linked = accounts()
        val lastFm = linked.lastFmUsername?.takeIf { lastFmAvailable }?.let { user ->
            runCatching {
                val params = buildMap {
                    put("method", "user.getRecentTracks")
                    put("user", user)
                    put("limit", limit.coerceIn(1, 200).toString())
                    fromMs?.let { put("from", (it / 1000L).toString()) }
                    toMs?.let { put("to", (it / 1000L).toString()) }
                }
                decode<LfmRecentResponse>(lastFm(params, signed = false, post = false)).recenttracks?.track.orEmpty()
                    // The track playing now has no date and is no finished play.
                    .filter { it.attr?.nowplaying != "true" && it.date?.uts != null }
                    .mapNotNull { it.toEnrichedTrack() }
            }.getOrElse { emptyList() }
        }.orEmpty()
        val listenBrainz = linked.listenBrainzUsername?.let { user ->
            runCatching {
                val query = buildMap {
                    put("count", limit.coerceIn(1, 1000).toString())
                    // ListenBrainz takes one bound: the end when there is one (the start is filtered here).
                    when {
                        toMs != null -> put("max_ts", (toMs / 1000L + 1).toString())
                        fromMs != null -> put("min_ts", (fromMs / 1000L - 1).toString())
                    }
                }
                decode<LbListensResponse>(
                    listenBrainz("/1/user/${encodePath(user)}/listens", linked.listenBrainzToken, query = query),
                ).payload.listens.filter { fromMs == null || it.listenedAt * 1000L >= fromMs }.mapNotNull { listen ->
                    val meta = listen.trackMetadata
                    if (meta.trackName.isBlank() || meta.artistName.isBlank()) return@mapNotNull null
                    EnrichedTrack(meta.trackName, meta.artistName, meta.releaseName, "", listen.listenedAt * 1000L)
                }
            }.getOrElse { emptyList() }
        }.orEmpty()
        return lastFm + listenBrainz
    }

    /** Up to [limit] recordings ListenBrainz finds similar to [title] by [artist]; null when it can't be asked. */
    suspend fun similarRecordings(artist: String, title: String, limit: Int): List<EnrichedTrack>? = runCatching {
        val mbid = recordingMbid(artist, title) ?: return emptyList()
        val rows = json.decodeFromString<List<LbSimilarRecording>>(
            listenBrainz(
                "/similar-recordings/json",
                null,
                query = mapOf("recording_mbids" to mbid, "algorithm" to SIMILAR_RECORDINGS_ALGORITHM),
                base = endpoints.listenBrainzLabsUrl,
            ),
        )
        rows.asSequence()
            .filter { it.recordingMbid != mbid }
            .sortedByDescending { it.score ?: 0.0 }
            .mapNotNull { row ->
                val name = row.recordingName?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val by = row.artistCreditName?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                EnrichedTrack(name, by, row.releaseName)
            }
            .take(limit)
            .toList()
    }.getOrNull()

    /**
     * The library's tracks similar to [title] by [artist] according to [source], found once per
     * session and kept: Last.fm's or ListenBrainz's similar tracks, each looked up in the library
     * through [client]. The server's own similar songs are asked elsewhere, so [ListenerSource.SERVER]
     * gives none here.
     */
    suspend fun findOrPersistSimilarTracks(
        client: SubsonicClient,
        artist: String,
        title: String,
        source: ListenerSource,
    ): List<Track> {
        val key = listOf(source.name, normalize(artist), normalize(title)).joinToString("\u0000")
        similarInLibrary[key]?.let { return it }
        val similar = when (source) {
            ListenerSource.LASTFM -> similarTracks(artist, title, 30)
            ListenerSource.LISTENBRAINZ -> similarRecordings(artist, title, 30)
            ListenerSource.SERVER -> return emptyList()
        } ?: return emptyList()
        val found = SimilarTracks.fetchInBatches(similar.map { it.title to it.artist }) { t, a ->
            matchInLibrary(client, a, t)
        }.distinctBy { it.id }
        similarInLibrary[key] = found
        return found
    }

    /** The library track titled [title] by [artist] (case and outer spaces ignored), or null. */
    suspend fun matchInLibrary(client: SubsonicClient, artist: String, title: String): Track? {
        val wantedTitle = normalize(title)
        val wantedArtist = normalize(artist)
        return client.search(query = title, artistCount = 0, albumCount = 0, songCount = 20).tracks.firstOrNull {
            normalize(it.title) == wantedTitle &&
                (normalize(it.artist) == wantedArtist || normalize(it.albumArtist) == wantedArtist)
        }
    }

    /** The MusicBrainz recording ListenBrainz names for [artist] and [title], or null. */
    private suspend fun recordingMbid(artist: String, title: String): String? =
        decode<LbLookup>(
            listenBrainz(
                "/1/metadata/lookup/",
                accounts().listenBrainzToken,
                query = mapOf("artist_name" to artist, "recording_name" to title),
            ),
        ).recordingMbid?.takeIf { it.isNotBlank() }

    private fun LfmListTrack.toEnrichedTrack(): EnrichedTrack? {
        val by = artist?.label ?: return null
        if (name.isBlank()) return null
        return EnrichedTrack(
            title = name,
            artist = by,
            album = album?.label,
            coverArt = image.largest(),
            playedAtMs = (date?.uts?.toLongOrNull() ?: 0L) * 1000L,
        )
    }

    // ---- Transport ----

    /** One Last.fm call; [signed] adds api_sig, [post] sends a form. Throws [LastFmException] on an error answer. */
    private suspend fun lastFm(params: Map<String, String>, signed: Boolean, post: Boolean): String {
        val key = endpoints.lastFmApiKey?.takeIf { lastFmAvailable }
            ?: throw IOException("Last.fm needs the app's API key and secret.")
        val keyed = params + ("api_key" to key)
        val all = (if (signed) keyed + ("api_sig" to lastFmSignature(keyed, endpoints.lastFmApiSecret.orEmpty())) else keyed) +
            ("format" to "json")
        val request = if (post) {
            Request.Builder().url(endpoints.lastFmApiUrl)
                .post(FormBody.Builder().apply { all.forEach { (k, v) -> add(k, v) } }.build())
        } else {
            val url = endpoints.lastFmApiUrl.toHttpUrl().newBuilder()
                .apply { all.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
            Request.Builder().url(url).get()
        }
        val (code, body) = execute(request.header("User-Agent", CLIENT_NAME).build())
        // Last.fm reports failures as {"error": n, "message": ...}, with HTTP 200 or 4xx.
        val error = runCatching { json.decodeFromString<JsonObject>(body)["error"]?.jsonPrimitive?.intOrNull }.getOrNull()
        if (error != null) {
            throw LastFmException(error, runCatching { decode<LfmError>(body).message }.getOrNull() ?: "Last.fm error $error")
        }
        if (code !in 200..299) throw IOException("Last.fm answered HTTP $code.")
        return body
    }

    /** One ListenBrainz call on [base]; a [body] makes it a POST. Throws on a non-2xx answer. */
    private suspend fun listenBrainz(
        path: String,
        token: String?,
        body: JsonObject? = null,
        query: Map<String, String> = emptyMap(),
        base: String = endpoints.listenBrainzApiUrl,
    ): String {
        val url = (base.trimEnd('/') + path).toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        val request = Request.Builder().url(url).header("User-Agent", CLIENT_NAME)
        token?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Token $it") }
        if (body != null) request.post(body.toString().toRequestBody(JSON_TYPE))
        val (code, text) = execute(request.build())
        if (code !in 200..299) throw IOException("ListenBrainz answered HTTP $code.")
        return text
    }

    private suspend fun execute(request: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        http.newCall(request).execute().use { response -> response.code to response.body?.string().orEmpty() }
    }

    private inline fun <reified T> decode(body: String): T = json.decodeFromString(body)

    companion object {
        private const val CLIENT_NAME = "RenleVo"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        /** The algorithm ListenBrainz's labs API uses for similar recordings from listening sessions. */
        const val SIMILAR_RECORDINGS_ALGORITHM =
            "session_based_days_7500_session_300_contribution_5_threshold_10_limit_100_filter_True_skip_30"

        private val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            isLenient = true
        }

        /**
         * Last.fm's api_sig: the parameters sorted by name, each name followed by its value, then
         * the secret, as the MD5 hex of the UTF-8 bytes. `format` and `callback` are left out.
         */
        fun lastFmSignature(params: Map<String, String>, secret: String): String {
            val text = params.filterKeys { it != "format" && it != "callback" }
                .toSortedMap()
                .entries.joinToString("") { (k, v) -> k + v } + secret
            return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        private fun normalize(text: String?): String = text.orEmpty().trim().lowercase(Locale.ROOT)

        private fun encodePath(segment: String): String =
            java.net.URLEncoder.encode(segment, Charsets.UTF_8).replace("+", "%20")
    }
}
