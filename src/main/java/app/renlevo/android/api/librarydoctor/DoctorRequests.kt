package app.renlevo.android.api.librarydoctor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The source the Library Doctor checks lyrics coverage against. */
interface LyricsSource {
    fun isEnabled(): Boolean

    suspend fun searchTracks(offset: Int, count: Int): List<app.renlevo.android.model.Track>

    /** The lyrics value of each query that has one. */
    suspend fun loadValues(values: List<String>): Map<String, String>

    suspend fun hasLyrics(query: String): Boolean

    suspend fun searchTrackItems(offset: Int, count: Int): List<TrackInfo>?

    suspend fun hasWordTiming(query: String): Boolean
}

/** A song as the session API lists it; [timingStr] holds its lyrics as JSON. */
data class RawTrack(val trackId: String, val trackName: String, val timingStr: String?)

/** A song with whether its lyrics carry timing. */
data class TrackInfo(val trackId: String, val trackName: String, val parsedTiming: Boolean) {
    companion object {
        /** True when the lyrics JSON holds a synced entry. */
        fun parse(timingStr: String?): Boolean = runCatching {
            (Json.parseToJsonElement(timingStr.orEmpty()) as? JsonArray).orEmpty().any {
                ((it as? JsonObject)?.get("synced") as? JsonPrimitive)?.contentOrNull == "true"
            }
        }.getOrDefault(false)
    }
}

/** The session API the Library Doctor reads songs and lyrics from, beside the Subsonic API. */
object DoctorRequests {
    object RequestCodec {
        private const val LOGIN_PATH = "auth/login"
        private val jsonType = "application/json".toMediaType()

        private fun api(baseUrl: String): HttpUrl.Builder? = baseUrl.trimEnd('/').toHttpUrlOrNull()?.newBuilder()

        private fun Request.Builder.session(token: String) = header("x-nd-authorization", "Bearer $token")

        fun loginRequest(baseUrl: String, user: String, password: String): Request? {
            val url = api(baseUrl)?.addPathSegments(LOGIN_PATH)?.build() ?: return null
            val body = buildJsonObject { put("username", user); put("password", password) }.toString()
            return Request.Builder().url(url).post(body.toRequestBody(jsonType)).build()
        }

        fun tracksRequest(baseUrl: String, offset: Int, count: Int, token: String): Request? {
            val url = api(baseUrl)?.addPathSegments("api/song")
                ?.addQueryParameter("_start", offset.toString())
                ?.addQueryParameter("_end", (offset + count).toString())
                ?.build() ?: return null
            return Request.Builder().url(url).session(token).build()
        }

        fun valueRequest(baseUrl: String, query: String, token: String): Request? {
            val url = api(baseUrl)?.addPathSegments("api/song")?.addPathSegment(query)?.build() ?: return null
            return Request.Builder().url(url).session(token).build()
        }

        fun parseToken(body: String): String? = runCatching {
            ((Json.parseToJsonElement(body) as JsonObject)["token"] as? JsonPrimitive)?.contentOrNull
        }.getOrNull()?.takeIf { it.isNotBlank() }

        fun parseTracks(body: String): List<RawTrack> = runCatching {
            (Json.parseToJsonElement(body) as JsonArray).mapNotNull { element ->
                val song = element as? JsonObject ?: return@mapNotNull null
                val id = (song["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                RawTrack(id, (song["title"] as? JsonPrimitive)?.contentOrNull.orEmpty(), (song["lyrics"] as? JsonPrimitive)?.contentOrNull)
            }
        }.getOrDefault(emptyList())

        /** The song's lyrics, or null when it has none. */
        fun parseValue(body: String): String? = runCatching {
            ((Json.parseToJsonElement(body) as JsonObject)["lyrics"] as? JsonPrimitive)?.contentOrNull
        }.getOrNull()?.takeIf { it.isNotBlank() }

        /** A login is only sent on to another address of the same login endpoint. */
        fun isAllowedRedirect(url: HttpUrl): Boolean = url.encodedPath.trimEnd('/').endsWith("/$LOGIN_PATH")
    }
}
