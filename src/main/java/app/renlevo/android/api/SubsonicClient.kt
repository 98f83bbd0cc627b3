package app.renlevo.android.api

import app.renlevo.android.api.ApiErrors.ApiException
import app.renlevo.android.api.dto.IndexesPayload
import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.api.dto.Starred2Payload
import app.renlevo.android.api.dto.SongsByGenrePayload
import app.renlevo.android.api.dto.TokenInfoPayload
import app.renlevo.android.api.dto.TopSongsPayload
import app.renlevo.android.api.dto.UserPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

class SubsonicClient {
    private val json = Json {
        // NaN and Infinity literals are accepted as floating-point values instead of failing the
        // decode.
        allowSpecialFloatingPointValues = true
        // Maps whose keys are not primitives can be decoded from their array form.
        allowStructuredMapKeys = true
        prettyPrint = false
        useArrayPolymorphism = false
        // The whole "subsonic-response" object is decoded, so any key the target payload class
        // does not declare is skipped here rather than failing the call with ApiException.
        ignoreUnknownKeys = true
    }

    // --- Public API methods ---

    // Each call unwraps the "subsonic-response" object and decodes it; parse failures become ApiException.

    @Throws(ApiException::class)
    suspend fun getCmc(response: String, scope: CoroutineScope): OpenSubsonicExtensionsPayload = scope.async {
        // Any exception thrown in this async block reaches the caller through await. Because the
        // block runs as a child of scope, a failure also cancels that scope unless its job is a
        // supervisor.
        val payload: JsonObject = try {
            // Malformed text makes parseToJsonElement throw SerializationException. A root or
            // "subsonic-response" value that is not an object makes jsonObject throw
            // IllegalArgumentException. A missing key throws ApiException with no cause.
            json.parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        // Decoding starts one level down. For {"subsonic-response":{"status":"ok","user":{...}}},
        // the payload class sees {"status":"ok","user":{...}}, so its properties must match keys
        // at that level.
        try {
            json.decodeFromJsonElement<OpenSubsonicExtensionsPayload>(payload)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }.await()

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
}
