package app.renlevo.android.api

import app.renlevo.android.api.dto.NowPlayingPayload
import app.renlevo.android.api.dto.PlayQueuePayload
import app.renlevo.android.api.dto.PlaylistsPayload
import app.renlevo.android.api.mapper.toPlaylist
import app.renlevo.android.api.mapper.toTrack
import app.renlevo.android.model.DateTimeParser
import app.renlevo.android.model.PlayQueue
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SelectionState
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class SubsonicClient(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val auth: AuthInfo,
    private val username: String,
    private val maxQueueEntries: Int,
    private val timeoutMillis: Long,
) {
    companion object {
        // ---- connection test ----

        /**
         * Checks on the IO dispatcher whether the server at [url] can be reached with [client].
         */
        suspend fun testConnection(url: String, client: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            // A malformed URL or network error counts as unreachable, and use closes the response.
            runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
            }.getOrDefault(false)
        }
    }

    // ---- play queue ----

    /**
     * Saves the current play queue to the server, limiting it to [maxQueueEntries] tracks
     * starting from the currently playing position.
     */
    suspend fun savePlayQueue(trackIds: List<String>, currentId: String?, position: Long): Boolean {
        // An empty queue sends no request and reports false.
        if (trackIds.isEmpty()) return false
        // Limit to maxQueueEntries starting from currently playing position
        val startIndex = currentId?.let { trackIds.indexOf(it).takeIf { idx -> idx >= 0 } } ?: 0
        val limited = trackIds.drop(startIndex).take(maxQueueEntries)
        return runCatching {
            val params = buildMap {
                // The current parameter is left out entirely when no track is current.
                currentId?.let { put("current", it) }
                // A negative position is sent as 0.
                put("position", maxOf(position, 0L).toString())
            }
            // Each track becomes its own repeated "id" parameter, keeping queue order.
            val songPairs = limited.map { "id" to it }
            sendRequest("savePlayQueue", params, songPairs, baseUrl)
            true
        }.getOrDefault(false)
    }

    /** Loads and parses the server's saved play queue. Returns null on failure. */
    suspend fun getPlayQueue2(): PlayQueue? = runCatching {
        val raw = sendRequest("getPlayQueue")
        val dto = withContext(Dispatchers.Default) {
            decodeBody(raw, PlayQueuePayload.serializer())
        }.playQueue
        // ids and tracks come from the same entry list, so they share order and length.
        PlayQueue(
            ids = dto.entry.map { it.id },
            tracks = dto.entry.map { it.toTrack() },
            current = dto.current,
            position = dto.position ?: 0L,
            changed = dto.changed?.let { DateTimeParser.parseMillis(it) },
            changedBy = dto.changedBy,
        )
    }.getOrNull()

    /** Fetches currently-playing users. Returns empty list on error. */
    suspend fun getNowPlaying2(): List<SelectionState> = runCatching {
        val raw = sendRequest("getNowPlaying")
        val dto = withContext(Dispatchers.Default) {
            decodeBody(raw, NowPlayingPayload.serializer())
        }
        dto.nowPlaying.entry.map { np ->
            SelectionState(
                track = Track(
                    id = np.id,
                    title = np.title,
                    album = np.album,
                    artist = np.artist,
                    albumId = np.albumId,
                    artistId = np.artistId,
                    coverArtId = np.coverArt,
                    durationSeconds = np.duration,
                ),
                username = np.username,
                minutesAgo = np.minutesAgo ?: 0,
                playerId = np.playerId?.toString(),
                playerName = np.playerName,
                positionMillis = np.positionMs,
                status = np.state,
            )
        }
    }.getOrDefault(emptyList())

    // ---- playlists ----

    /**
     * Fetches all playlists from the server.
     */
    suspend fun getPlaylists2(): List<Playlist> {
        // Unlike the other fetches, this one has no runCatching, so request and decode failures
        // reach the caller.
        val raw = sendRequest("getPlaylists")
        return withContext(Dispatchers.Default) {
            decodeBody(raw, PlaylistsPayload.serializer())
        }.playlists.playlist.map { it.toPlaylist() }
    }

    /**
     * Fetches a playlist with its tracks.
     */
    suspend fun getPlaylistWithTracks(id: String): Pair<Playlist, List<Track>> {
        val read = fetchPlaylist(id)
        return read.getPlaylist2() to read.getTracks2()
    }
}
