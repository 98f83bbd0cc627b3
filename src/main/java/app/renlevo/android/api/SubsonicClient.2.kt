package app.renlevo.android.api

import app.renlevo.android.api.dto.JukeboxPayload
import app.renlevo.android.api.dto.MusicFoldersPayload
import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.api.dto.ScanStatusPayload
import app.renlevo.android.api.dto.SearchResult3Payload
import app.renlevo.android.api.dto.SharesPayload
import errors.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Each parse method below takes the same two steps: unwrap "subsonic-response", then decode it
 * into the payload. Keeping them alike makes every endpoint fail the same way.
 */
class SubsonicClient {

  /**
   * Callers only ever see ApiException. Malformed JSON, a wrong shape and fields the payload
   * cannot decode are all wrapped, and the original exception is kept as the cause where there is
   * one.
   */
  private suspend fun parseJukeboxResponse(body: String): JukeboxPayload {
    // Parsing runs on Dispatchers.Default, so decoding a large body does not run on the caller's
    // dispatcher.
    return withContext(Dispatchers.Default) {
      val root = try {
        // `.jsonObject` throws IllegalArgumentException when the body, or the value under
        // "subsonic-response", is valid JSON but not an object, which is why that exception is
        // caught. A missing key becomes an ApiException with no cause.
        json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
          ?: throw ApiException()
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
      try {
        // The payload type is inferred from the function's return type. It is decoded from the
        // inner "subsonic-response" object, not the whole body, so payload classes map the
        // wrapper's fields directly.
        json.decodeFromJsonElement(root)
      } catch (e: kotlinx.serialization.SerializationException) { throw ApiException(e) }
        catch (e: IllegalArgumentException) { throw ApiException(e) }
    }
  }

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
