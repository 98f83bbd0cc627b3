package app.renlevo.android.api

import app.renlevo.android.api.dto.LyricsListPayload
import app.renlevo.android.api.dto.SearchResult3Payload
import app.renlevo.android.api.mapper.toAlbum
import app.renlevo.android.api.mapper.toArtist
import app.renlevo.android.api.mapper.toLyrics
import app.renlevo.android.api.mapper.toTrack
import app.renlevo.android.model.FetchBatch
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class SubsonicClient(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val auth: AuthInfo,
    private val username: String,
    private val maxRetries: Int,
    private val cacheExpiryMillis: Long,
) {
    companion object {
        suspend fun testConnection(url: String, httpClient: OkHttpClient): Boolean {
            return withContext(Dispatchers.IO) {
                // The ping runs on the IO dispatcher, so callers may invoke this from the main
                // thread.
                PingTask(url, httpClient).invoke()
            }
        }
    }

    /** Update the name/comment/public flags of an existing playlist. */
    suspend fun updatePlaylist(
        playlistId: String,
        name: String? = null,
        comment: String? = null,
        isPublic: Boolean? = null,
    ) {
        // Null arguments are omitted, so only the given fields are sent.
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
        // An empty list sends no request.
        if (indexes.isEmpty()) return
        val base = mapOf("playlistId" to playlistId)
        // Each index becomes its own songIndexToRemove pair, because a map can hold only one value
        // per key. Sorting descending sends the highest index first, so [1, 4, 2] goes as 4, 2, 1.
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
        val params = mutableMapOf(
            "query" to query,
            "artistCount" to artistCount.toString(),
            "albumCount" to albumCount.toString(),
            "songCount" to songCount.toString(),
        )
        // A zero or negative offset is left out of the request.
        if (songOffset > 0) params["songOffset"] = songOffset.toString()

        val extra = musicFolderParams(folderIds, folderId)

        val element = sendRequest("search3", params, extra)
        // Parsing runs on the Default dispatcher, off the calling coroutine's thread.
        val payload: SearchResult3Payload = withContext(Dispatchers.Default) {
            SearchLambda(this@SubsonicClient, element).invoke()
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
        val batch = FetchBatch.Builder.of(count, batchSize)
        return if (folderIds.isEmpty()) {
            batch.searchTracks(this, null)
        } else {
            // A folder whose fetch throws adds an empty list instead of failing the whole call.
            // distinctBy keeps a track's first occurrence, in folderIds order.
            folderIds.flatMap { fid ->
                runCatching { batch.searchTracks(this, fid) }.getOrDefault(emptyList())
            }.distinctBy { it.id }
        }
    }

    /** Fetch lyrics from the server (`getLyricsBySongId`). Returns null if unavailable. */
    suspend fun getLyrics2(songId: String): Lyrics? {
        val params = mapOf("id" to songId, "enhanced" to "true")
        val element = sendRequest("getLyricsBySongId", params)
        val payload: LyricsListPayload = withContext(Dispatchers.Default) {
            LyricsLambda(this@SubsonicClient, element).invoke()
        }
        // Prefer kind "main", then an entry without a kind, then the first entry.
        val structured = payload.lyricsList.structuredLyrics
        // Matching "main" ignores case. With no structured entries at all, the result is null.
        val dto = structured.firstOrNull { it.kind.equals("main", ignoreCase = true) }
            ?: structured.firstOrNull { it.kind == null }
            ?: structured.firstOrNull()
            ?: return null
        // Lyrics that map to empty are reported as null, the same as absent ones.
        return dto.toLyrics().takeIf { !it.isEmpty }
    }

}
