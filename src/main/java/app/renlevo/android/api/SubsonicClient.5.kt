package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.LoadGate
import app.renlevo.android.model.SearchCategory
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.OkHttpClient
import okhttp3.Request

class SubsonicClient {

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
        val params = buildMap {
            put("type", type.key)
            put("size", size.toString())
            put("offset", offset.toString())
            // Genre is sent only for BY_GENRE; other categories ignore it.
            if (type == AlbumCategory.BY_GENRE && genre != null) {
                put("genre", genre)
            }
            if (type.usesServerYearFilter) {
                // Without a complete range, send the widest span (9999 down to 0).
                val hasRange = fromYear != null && toYear != null
                put("fromYear", (if (hasRange) fromYear!! else 9999).toString())
                put("toYear", (if (hasRange) toYear!! else 0).toString())
            }
        }
        val folderParams = musicFolderParams(folderIds, musicFolderId)
        val responseText = sendRequest("getAlbumList2", params, folderParams)
        // Decoding is CPU work, so it runs on the Default dispatcher rather than the caller's.
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<SubsonicEnvelope<AlbumList2Payload>>(responseText).resolved()
        }
        val albums = payload.albumList2.album.map { DtoMapper.toAlbum(it) }
        // Duplicates keep their first position, so a page may hold fewer than size albums even
        // when more exist.
        return albums.distinctBy { it.id }
    }

    /**
     * Returns the album with its tracks. For a merged id, every member is fetched one after
     * another, and a failure in any member aborts the whole load.
     */
    suspend fun loadAlbumWithTracks(albumId: String): Pair<Album, List<Track>> {
        // Merged album: load each member album in turn and combine the results.
        SearchCategory.membersOf(albumId)?.let { members ->
            return LoadGate.mergeMembers(albumId, members.map { loadAlbumWithTracks(it) }, members)
                ?: throw IllegalStateException("merged album $albumId has no members")
        }
        val params = mapOf("id" to albumId)
        val responseText = sendRequest("getAlbum", params)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<SubsonicEnvelope<AlbumPayload>>(responseText).resolved()
        }
        val dto = payload.album
        val album = DtoMapper.toAlbum(dto)
        val tracks = dto.song.map { DtoMapper.toTrack(it) }
        return album to tracks
    }

    suspend fun loadTopSongs(artist: String, count: Int = 50): List<Track> {
        val params = mapOf("artist" to artist, "count" to count.toString())
        val responseText = sendRequest("getTopSongs", params)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<SubsonicEnvelope<TopSongsPayload>>(responseText).resolved()
        }
        return payload.topSongs.song.map { DtoMapper.toTrack(it) }
    }

    companion object {
        /** Reachability test for [baseUrl] with the given [client], run on the IO dispatcher. */
        suspend fun testConnection(baseUrl: String, client: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(baseUrl).build()
            // A non-2xx status returns false, but a network failure makes execute throw instead;
            // use closes the response.
            client.newCall(request).execute().use { it.isSuccessful }
        }
    }
}
