package app.renlevo.android.api

import app.renlevo.android.api.dto.AlbumInfo2Payload
import app.renlevo.android.api.dto.InternetRadioPayload
import app.renlevo.android.api.dto.PlaylistPayload
import app.renlevo.android.api.dto.UserPayload
import app.renlevo.android.model.AlbumInfo
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient

// This file shows part of the SubsonicClient class: the calls that fetch album info, internet radio
// stations, users and playlists, plus the helper that builds the radio station request parameters.
// Used here, declared in other parts:
//   suspend fun sendRequest(endpoint: String, params: Map<String, String>? = null, paramList: List<Pair<String, String>>? = null, extra: String? = null): String
//   val json: Json
class SubsonicClient(
    private val serverConfig: ServerConfig,
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val auth: AuthInfo,
    private val username: String,
    private val cacheExpiryMillis: Long,
) {

    companion object {
        /**
         * This lives in the companion so a server URL can be checked before a client exists. It
         * runs on the IO dispatcher.
         */
        suspend fun testConnection(serverUrl: String, httpClient: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                PingTask(serverUrl, httpClient).execute()
            }
    }

    suspend fun getAlbumInfo2(songId: String): AlbumInfo {
        val raw = sendRequest(endpoint = "getAlbumInfo2", params = mapOf("id" to songId))
        // Decoding runs on Dispatchers.Default, so CPU-bound JSON work stays off the caller's
        // thread once the network call has returned.
        val result = withContext(Dispatchers.Default) {
            try {
                // The server wraps every reply in a "subsonic-response" object. If that key is
                // missing or isn't an object, the result is a ParseError.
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
        // The image URL takes the largest size the server offers, then medium, then small. It is
        // null only when all three are absent.
        return AlbumInfo(
            notes = albumInfo.notes,
            musicBrainzId = albumInfo.musicBrainzId,
            lastFmUrl = albumInfo.lastFmUrl,
            imageUrl = albumInfo.largeImageUrl ?: albumInfo.mediumImageUrl ?: albumInfo.smallImageUrl,
        )
    }

    suspend fun getInternetRadioStations2(): List<RadioStation> {
        val raw = sendRequest(endpoint = "getInternetRadioStations")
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

    suspend fun createRadioStation(name: String, streamUrl: String, homepageUrl: String?) {
        sendRequest(endpoint = "createInternetRadioStation", params = buildRadioStationParams(name, streamUrl, homepageUrl))
    }

    suspend fun updateRadioStation(id: String, name: String, streamUrl: String, homepageUrl: String?) {
        // "id" is added to the shared name and URL parameters, which never contain an "id" key, so
        // nothing is overwritten.
        sendRequest(
            endpoint = "updateInternetRadioStation",
            params = buildRadioStationParams(name, streamUrl, homepageUrl) + ("id" to id),
        )
    }

    suspend fun deleteRadioStation(id: String) {
        sendRequest(endpoint = "deleteInternetRadioStation", params = mapOf("id" to id))
    }

    private fun buildRadioStationParams(name: String, streamUrl: String, homepageUrl: String?): Map<String, String> =
        buildMap {
            put("name", name)
            put("streamUrl", streamUrl)
            // A null or blank homepage leaves the key out entirely, so the server never receives
            // an empty homepageUrl.
            homepageUrl?.takeIf { it.isNotBlank() }?.let { put("homepageUrl", it) }
        }

    /**
     * The default comes from serverConfig. Inside this method, username means the parameter, not
     * the class property.
     */
    suspend fun getUser2(username: String = serverConfig.username): User {
        val raw = sendRequest(endpoint = "getUser", params = mapOf("username" to username))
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
        // A blank username in the reply falls back to the name that was requested.
        return User(
            username = result.user.username.ifBlank { username },
            isAdmin = result.user.adminRole,
        )
    }

    suspend fun updatePlaylist(playlistId: String, songIdsToAdd: List<String>) {
        // An empty list returns without sending a request.
        if (songIdsToAdd.isEmpty()) return
        // Song ids go through paramList because the key repeats once per song, and a Map can hold
        // a key only once.
        sendRequest(
            endpoint = "updatePlaylist",
            params = mapOf("playlistId" to playlistId),
            paramList = songIdsToAdd.map { "songIdToAdd" to it },
        )
    }

    /**
     * With no songIds, only the name is sent. The id of the created playlist is returned.
     */
    suspend fun createPlaylist(name: String, songIds: List<String> = emptyList()): String {
        val raw = sendRequest(
            endpoint = "createPlaylist",
            params = mapOf("name" to name),
            paramList = songIds.map { "songId" to it },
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
        sendRequest(endpoint = "deletePlaylist", params = mapOf("id" to id))
    }

    suspend fun addSongsToPlaylist(playlistId: String, songIds: List<String>) {
        sendRequest(
            endpoint = "createPlaylist",
            params = mapOf("playlistId" to playlistId),
            paramList = songIds.map { "songId" to it },
        )
    }
}
