package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.DirectoryEntry
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.Track

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class SubsonicClient(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val username: String,
    private val auth: AuthInfo,
    private val maxRetries: Int
) {
    // ── Connection check ───────────────────────────────────────────────────

    companion object {
        /**
         * Checks the connection to [url] with [client] on the IO dispatcher.
         */
        suspend fun testConnection(url: String, client: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            PingTask(url, client)
        }
    }

    // ── Music folders ──────────────────────────────────────────────────────

    suspend fun fetchMusicFolders(): List<MusicFolder> {
        val body = sendRequest("getMusicFolders")
        // Parsing runs on Dispatchers.Default so the CPU work stays off the caller's thread; the
        // same pattern is used by every fetch below.
        val parsed = withContext(Dispatchers.Default) { MusicFoldersTask(this@SubsonicClient, body) }
        // Folder ids are turned into strings with toString, whatever their wire type.
        return parsed.musicFolders.musicFolder.map { MusicFolder(id = it.id.toString(), name = it.name) }
    }

    // ── Artist list ────────────────────────────────────────────────────────

    /**
     * Returns all artists from the `getIndexes` endpoint, optionally limited to
     * [musicFolderId]. The index buckets are flattened into one list.
     */
    suspend fun listArtistIndexes(musicFolderId: String?): List<Artist> {
        val params = buildMap {
            // A null id leaves the parameter out entirely instead of sending an empty value.
            if (musicFolderId != null) put("musicFolderId", musicFolderId)
        }
        val body = sendRequest("getIndexes", params)
        val parsed = withContext(Dispatchers.Default) {
            ArtistIndexesTask(this@SubsonicClient, body)
        }
        // Buckets are flattened in server order, and unlike listDistinctArtists no deduplication
        // is applied here.
        return parsed.indexes.index.flatMap { bucket ->
            bucket.artist.map { dto -> DtoMapper.artistFromDto(dto) }
        }
    }

    // ── Directory traversal ────────────────────────────────────────────────

    suspend fun getMusicDirectory(dirId: String): Pair<List<DirectoryEntry>, List<Track>> {
        val body = sendRequest("getMusicDirectory", mapOf("id" to dirId))
        val parsed = withContext(Dispatchers.Default) { DirectoryTask(this@SubsonicClient, body) }
        val dir = parsed.directory
        // Each child goes to exactly one list by isDir, and both lists keep the server's order.
        val subdirs = dir.child.filter { it.isDir }.map { DirectoryEntry(it.id, it.title, it.coverArt) }
        val files = dir.child.filter { !it.isDir }.map { DtoMapper.trackFromDirectoryChild(it) }
        return subdirs to files
    }

    // ── Artist / album browsing ────────────────────────────────────────────

    /**
     * Returns the artists from the `getArtists` endpoint for the given folders,
     * keeping only the first entry for each artist id.
     */
    suspend fun listDistinctArtists(
        musicFolderId: String? = null,
        musicFolderIds: List<String> = emptyList()
    ): List<Artist> {
        val params = musicFolderParams(musicFolderIds, musicFolderId)
        val body = sendRequest("getArtists", extraParams = params)
        val parsed = withContext(Dispatchers.Default) { ArtistsTask(this@SubsonicClient, body) }
        // distinctBy keeps the first artist seen for each id, in index order, so later duplicates
        // from other buckets or folders are dropped.
        return parsed.artists.index
            .flatMap { it.artist }
            .map { DtoMapper.artistFromDto(it) }
            .distinctBy { it.id }
    }

    /**
     * Returns the artist [artistId] and its albums, queried with all of
     * [musicFolderIds] and keeping only the first entry for each album id.
     */
    suspend fun getArtistDetail(artistId: String, musicFolderIds: List<String>): Pair<Artist, List<Album>> {
        val params = mapOf("id" to artistId)
        val extra = musicFolderParams(musicFolderIds)
        val body = sendRequest("getArtist", params, extra)
        val parsed = withContext(Dispatchers.Default) { ArtistTask(this@SubsonicClient, body) }
        val artistDto = parsed.artist
        val artist = DtoMapper.artistFromDetail(artistDto)
        val albums = artistDto.album
            .map { DtoMapper.albumFromDto(it) }
            .distinctBy { it.id }
        return artist to albums
    }

}
