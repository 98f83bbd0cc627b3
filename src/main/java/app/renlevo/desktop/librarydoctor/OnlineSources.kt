/*
 * Builds the release, lyrics and cover clients over one shared OkHttpClient, each pointed at a
 * base URL taken from the environment or a built-in default. MusicBrainzSearch sends every request
 * through a mutex-guarded pacer, so its calls stay at least the interval apart, and turns the JSON
 * replies into LibraryDoctorRelease values. LrclibClient asks for an exact match first and only
 * falls back to a search when that answers 404. Cover fetching is handed to LibraryDoctor.fetch
 * with the same interval as its delay. Both JSON clients go through the blocking companion get
 * helper.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The online services the Library Doctor asks: musicbrainz.org (releases), lrclib.net (lyrics)
 * and the Cover Art Archive (covers). The real addresses are the defaults;
 * `RENLEVO_MUSICBRAINZ_URL`, `RENLEVO_LRCLIB_URL` and `RENLEVO_COVER_URL` point the code elsewhere
 * (the stand-ins in `stubs/`).
 */
class OnlineSources(
    private val http: OkHttpClient,
    val musicBrainzUrl: String = musicBrainzUrl(),
    val lrclibUrl: String = lrclibUrl(),
    val coverUrl: String = coverUrl(),
    /** The least time between two musicbrainz.org requests, which asks for one a second. */
    private val musicBrainzInterval: Long = 1_100,
) {
    /**
     * Lazy, so every caller of musicBrainz() shares one instance and one pacer; a new instance per
     * call would start with an empty lastRequest and skip the spacing.
     */
    private val musicBrainzSource by lazy { MusicBrainzSearch(http, musicBrainzUrl, musicBrainzInterval) }

    fun musicBrainz(): SearchSource = musicBrainzSource

    /**
     * LrclibClient holds only the client and the URL, so a fresh one per call keeps nothing
     * between calls.
     */
    fun lrclib(): LrclibClient = LrclibClient(http, lrclibUrl)

    /** A cover of [album] by [artist] of at least 500 pixels from the cover lookup; null when none. */
    suspend fun fetchCover(artist: String, album: String): ByteArray? {
        val result = LibraryDoctor.fetch(
            artist = artist, album = album,
            minimumSize = 500,
            userAgent = USER_AGENT,
            fetcher = CoverFetchSource.createFetcher(http),
            delayAction = { delay(musicBrainzInterval) },
            isLargeEnough = { it.size > 512 },
            musicBrainzUrl = musicBrainzUrl,
            coverUrl = coverUrl,
        )
        // Any result other than Success becomes null, so callers cannot tell "no cover" from a
        // failed fetch.
        return (result as? LibraryDoctor.FetchResult.Success)?.bytes
    }

    companion object {
        /** How the Library Doctor names itself to the online services. */
        const val USER_AGENT = "CoverClient/1.0 ( https://player.example )"

        fun musicBrainzUrl(): String = env("RENLEVO_MUSICBRAINZ_URL") ?: "https://musicbrainz.org"

        fun lrclibUrl(): String = env("RENLEVO_LRCLIB_URL") ?: "https://lrclib.net"

        fun coverUrl(): String = env("RENLEVO_COVER_URL") ?: "https://coverartarchive.org"

        /**
         * Surrounding spaces and trailing slashes are dropped so "$base/ws/2" never gets a double
         * slash, and a blank variable counts as unset.
         */
        private fun env(name: String): String? = System.getenv(name)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

        /**
         * Blocks the calling thread, so callers wrap it in Dispatchers.IO. It returns any status
         * code without throwing, and the body is read inside use so the response is closed.
         */
        internal fun get(http: OkHttpClient, url: String): Pair<Int, String?> =
            http.newCall(Request.Builder().url(url).header("User-Agent", USER_AGENT).build()).execute().use { response ->
                response.code to response.body?.string()
            }

        /**
         * An object, an array, a JSON null or a missing key all give null.
         */
        internal fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.contentOrNull
    }
}

/** Release lookups on the MusicBrainz web service (`/ws/2`, JSON). */
class MusicBrainzSearch(
    private val http: OkHttpClient,
    private val baseUrl: String,
    private val interval: Long,
) : SearchSource {
    private val pace = Mutex()
    /**
     * Starts at 0, so the first request never waits.
     */
    private var lastRequest = 0L

    /** The first release the recording [mbid] appears on. */
    override suspend fun findRelease(mbid: String): LibraryDoctorRelease {
        val url = "$baseUrl/ws/2/recording/".toHttpUrl().newBuilder().addPathSegment(mbid)
            .addQueryParameter("inc", "releases+artist-credits").addQueryParameter("fmt", "json").build()
        // A 404 arrives here as null and becomes the "no recording" error.
        val recording = request(url.toString()) as? JsonObject ?: error("no recording $mbid")
        val release = (recording["releases"] as? JsonArray)?.firstOrNull() as? JsonObject
            ?: error("recording $mbid is on no release")
        // The release's own artist credit wins; the recording's credit is used only when the
        // release has none.
        return release(release, fallbackArtist = credit(recording))
    }

    /** Up to [limit] releases titled [releaseTitle] by [artistName] (any artist when blank). */
    override suspend fun searchReleases(releaseTitle: String, artistName: String, limit: Int): List<LibraryDoctorRelease> {
        val url = "$baseUrl/ws/2/release/".toHttpUrl().newBuilder()
            .addQueryParameter("query", releaseQuery(releaseTitle, artistName))
            .addQueryParameter("limit", limit.toString()).addQueryParameter("fmt", "json").build()
        val found = request(url.toString()) as? JsonObject ?: return emptyList()
        // Entries that are not objects are skipped, but an object without an id throws in
        // release(). take(limit) caps the list even if the server returns more.
        return (found["releases"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { r -> release(r, "") } }
            .take(limit)
    }

    private suspend fun request(url: String): JsonElement? {
        // The lock is held across both the wait and the call, so concurrent callers queue up and
        // each one is spaced from the previous one.
        val (code, body) = pace.withLock {
            // With an interval of 1100 and a last request at 10_000, a call at 10_400 waits 700
            // ms; a call at 11_200 gets a negative wait and goes straight out.
            val wait = lastRequest + interval - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            try {
                withContext(Dispatchers.IO) { OnlineSources.get(http, url) }
            } finally {
                // Runs in finally, so a failed request still counts and the next one waits too.
                lastRequest = System.currentTimeMillis()
            }
        }
        // 404 means "not found", not a failure: searchReleases then returns an empty list.
        if (code == 404) return null
        if (code != 200 || body == null) error("HTTP $code")
        return Json.parseToJsonElement(body)
    }

    private fun release(json: JsonObject, fallbackArtist: String): LibraryDoctorRelease = with(OnlineSources) {
        LibraryDoctorRelease(
            id = json["id"].text() ?: error("release without id"),
            title = json["title"].text().orEmpty(),
            artist = credit(json).ifEmpty { fallbackArtist },
            date = json["date"].text()?.takeIf { it.isNotBlank() },
            country = json["country"].text()?.takeIf { it.isNotBlank() },
            trackCount = (json["track-count"] as? JsonPrimitive)?.intOrNull,
        )
    }

    /**
     * Joins each name with its join phrase, so [{name A, joinphrase " & "}, {name B}] gives "A &
     * B".
     */
    private fun credit(json: JsonObject): String = with(OnlineSources) {
        (json["artist-credit"] as? JsonArray).orEmpty().joinToString("") {
            val part = it as? JsonObject
            part?.get("name").text().orEmpty() + part?.get("joinphrase").text().orEmpty()
        }
    }

    companion object {
        /** A Lucene query on the release title and, when given, the artist, both as phrases. */
        fun releaseQuery(title: String, artist: String): String {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled again; Say "Hi" becomes "Say \"Hi\"".
            fun phrase(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            return if (artist.isBlank()) "release:${phrase(title)}" else "release:${phrase(title)} AND artist:${phrase(artist)}"
        }
    }
}

/** Lyrics from lrclib.net: the exact match first (`/api/get`), then a search (`/api/search`). */
class LrclibClient(private val http: OkHttpClient, private val baseUrl: String) {
    /**
     * The lyrics of a song as .lrc text, synced lines preferred over plain ones; null when lrclib
     * has none or marks the song instrumental.
     */
    suspend fun find(artist: String, title: String, album: String?, durationSeconds: Int?): String? =
        withContext(Dispatchers.IO) {
            val exact = "$baseUrl/api/get".toHttpUrl().newBuilder()
                .addQueryParameter("artist_name", artist).addQueryParameter("track_name", title)
                .apply {
                    // A blank album and a missing or non-positive duration are left out of the
                    // query.
                    album?.takeIf { it.isNotBlank() }?.let { addQueryParameter("album_name", it) }
                    durationSeconds?.takeIf { it > 0 }?.let { addQueryParameter("duration", it.toString()) }
                }.build()
            val (code, body) = OnlineSources.get(http, exact.toString())
            when {
                // A 200 reply whose body is not an object gives null without searching.
                code == 200 && body != null -> lyricsOf(Json.parseToJsonElement(body) as? JsonObject)
                // Only 404 falls back to the search; every other status throws.
                code == 404 -> search(artist, title)
                else -> error("lrclib.net answered HTTP $code")
            }
        }

    private fun search(artist: String, title: String): String? {
        val url = "$baseUrl/api/search".toHttpUrl().newBuilder()
            .addQueryParameter("track_name", title).addQueryParameter("artist_name", artist).build()
        val (code, body) = OnlineSources.get(http, url.toString())
        if (code != 200 || body == null) error("lrclib.net answered HTTP $code")
        val results = (Json.parseToJsonElement(body) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // Takes the first result with synced lyrics, and otherwise the first result.
        val synced = results.firstOrNull { with(OnlineSources) { !it["syncedLyrics"].text().isNullOrBlank() } }
        return lyricsOf(synced ?: results.firstOrNull())
    }

    private fun lyricsOf(json: JsonObject?): String? = with(OnlineSources) {
        // A song marked instrumental gives null even when lyrics text is present.
        if (json == null || (json["instrumental"] as? JsonPrimitive)?.booleanOrNull == true) return null
        // Blank text counts as missing, so blank synced lyrics fall through to the plain ones.
        json["syncedLyrics"].text()?.takeIf { it.isNotBlank() } ?: json["plainLyrics"].text()?.takeIf { it.isNotBlank() }
    }
}
