package app.renlevo.android.api

import app.renlevo.android.api.dto.ArtistInfo2Payload
import app.renlevo.android.api.dto.RandomSongsPayload
import app.renlevo.android.api.dto.SimilarSongs2Payload
import app.renlevo.android.api.dto.Starred2Payload
import app.renlevo.android.api.mapper.toDomain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Starred items, random and similar songs, artist info and a connection test.
// Members used here that are declared elsewhere in this class:
// suspend fun sendRequest(method: String, params: Map<String, String>, musicFolderIds: List<String>, extra: String?): String
//     (every parameter but method has a default)
// fun musicFolderParams(list: List<String>, musicFolderId: String? = null): List<String>
class SubsonicClient(
    private val baseUrl: String,
    private val username: String,
    private val maxRetries: Int,
    private val httpClient: OkHttpClient
) {
    companion object {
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

                // use() closes the response on every path, including the early returns.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext false
                    
                    // An empty body counts as a failed connection.
                    val body = response.body?.string() ?: return@withContext false
                    // A successful HTTP status is not enough, because the server reports errors
                    // inside the JSON body, so only the error envelope is decoded here.
                    val payload = SubsonicJson.decodeFromString<SubsonicErrorResponseEnvelope>(body)
                    
                    !payload.subsonicResponse.isError
                }
            } catch (e: Exception) {
                // Network, HTTP and parsing errors all come back as false instead of being thrown.
                false
            }
        }
    }

    // --- Starred ---
    suspend fun getStarred(musicFolderIds: List<String> = emptyList()): app.renlevo.android.model.SearchResults {
        val params = musicFolderParams(musicFolderIds)
        val body = sendRequest("getStarred2", musicFolderIds = params)
        
        // Parsing runs on the Default dispatcher, so JSON decoding does not run in the caller's
        // context.
        val dto = withContext(Dispatchers.Default) {
            SubsonicJson.decodeFromString<Starred2Payload>(body)
        }

        val starred = dto.starred2
        return app.renlevo.android.model.SearchResults(
            artists = starred.artist.map { it.toDomain() },
            albums = starred.album.map { it.toDomain() },
            tracks = starred.song.map { it.toDomain() }
        )
    }

    // --- Random and similar songs ---
    suspend fun getRandomSongs2(size: Int = 50, musicFolderId: String? = null, genre: String? = null, musicFolderIds: List<String> = emptyList()): List<app.renlevo.android.model.Track> {
        val params = mutableMapOf<String, String>().apply {
            put("size", size.toString())
            // A null or blank genre is left out, so no genre parameter is sent.
            if (!genre.isNullOrBlank()) put("genre", genre)
        }
        val folderParams = musicFolderParams(musicFolderIds, musicFolderId)
        val body = sendRequest("getRandomSongs", params = params, musicFolderIds = folderParams)
        
        val dto = withContext(Dispatchers.Default) {
            SubsonicJson.decodeFromString<RandomSongsPayload>(body)
        }
        return dto.randomSongs.song.map { it.toDomain() }
    }

    suspend fun getSimilarSongs(id: String, count: Int): List<app.renlevo.android.model.Track> {
        val params = mapOf("id" to id, "count" to count.toString())
        val body = sendRequest("getSimilarSongs2", params = params)
        
        val dto = withContext(Dispatchers.Default) {
            SubsonicJson.decodeFromString<SimilarSongs2Payload>(body)
        }
        return dto.similarSongs2.song.map { it.toDomain() }
    }

    suspend fun getArtistInfo(id: String): app.renlevo.android.model.ArtistInfo {
        val params = mapOf("id" to id)
        val body = sendRequest("getArtistInfo2", params = params)
        
        val dto = withContext(Dispatchers.Default) {
            SubsonicJson.decodeFromString<ArtistInfo2Payload>(body)
        }
        
        val info = dto.artistInfo2
        // The image falls back from large to medium to small, and it is null only when all three
        // are missing.
        return app.renlevo.android.model.ArtistInfo(
            biography = info.biography,
            musicBrainzId = info.musicBrainzId,
            lastFmUrl = info.lastFmUrl,
            smallImageUrl = info.largeImageUrl ?: info.mediumImageUrl ?: info.smallImageUrl,
            similarArtist = info.similarArtist.filter { it.id.isNotBlank() }.map { it.toDomain() }
        )
    }
}
