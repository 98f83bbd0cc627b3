/*
 * Produces a LyricsPayload from the JSON text held since construction: the subsonic-response
 * envelope is unwrapped, its object is decoded with the payload serializer, and each library
 * failure is rewrapped as ApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.LyricsPayload
import app.renlevo.android.api.ApiErrors.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/** Decodes the `subsonic-response` object of [response] into a [LyricsPayload]. */
public class FetchLyrics(
    private val client: SubsonicClient,
    private val response: String,
) {
    public suspend fun execute(scope: CoroutineScope): LyricsPayload {
        val body = try {
            client.getJson().parseToJsonElement(response).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiException()
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
        return try {
            // Only the inner object is passed, so the payload's fields match keys inside
            // subsonic-response, not the outer envelope; a missing required field or a wrong value
            // type throws SerializationException, which becomes ApiException(e).
            client.getJson().decodeFromJsonElement(LyricsPayload.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiException(e)
        }
    }
}
