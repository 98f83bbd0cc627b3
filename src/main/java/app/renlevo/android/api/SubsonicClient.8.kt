package app.renlevo.android.api

import app.renlevo.android.api.dto.GenresPayload
import app.renlevo.android.api.dto.PlaylistPayload
import app.renlevo.android.api.dto.SongPayload
import app.renlevo.android.api.dto.SongsByGenrePayload
import app.renlevo.android.model.AlbumEditCallbacks
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackIdSets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class SubsonicClient(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val auth: AuthInfo,
    private val username: String,
    private val maxRetries: Int,
    private val cacheExpiryMillis: Long,
) {
    companion object {
        /** Vérifie sur le dispatcher IO que l'adresse répond. */
        suspend fun isReachable(url: String, client: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                // Any exception, such as a malformed URL, DNS failure or timeout, yields false
                // instead of propagating.
                runCatching {
                    // use closes the response so the connection is released.
                    client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
    }

    suspend fun fetchGenres(): List<Genre> {
        val body = sendRequest("getGenres")
        // JSON decoding runs on Default, away from the IO thread that fetched the body.
        val payload = withContext(Dispatchers.Default) {
            SubsonicKtor.json.decodeFromString<GenresPayload>(body)
        }
        return payload.genres.genre.map(DtoMapper::toGenre)
    }

    /** Une page de pistes d'un genre, sans doublons d'id. `musicFolderId`
     *  = dossier(s) bibliothèque. */
    suspend fun fetchSongsByGenre(
        genre: String,
        count: Int,
        offset: Int,
        musicFolderId: List<String>,
    ): List<Track> {
        val body = sendRequest(
            "getSongsByGenre",
            mapOf("genre" to genre, "count" to count.toString(), "offset" to offset.toString()),
            musicFolderParams(musicFolderId),
        )
        val payload = withContext(Dispatchers.Default) {
            SubsonicKtor.json.decodeFromString<SongsByGenrePayload>(body)
        }
        // Duplicate ids within one page are collapsed, keeping the first occurrence.
        return payload.songsByGenre.song.map(DtoMapper::toTrack).distinctBy { it.id }
    }

    /** Accumule les pistes d'un genre par lots, jusqu'à `max`. */
    suspend fun fetchTracksPaged(
        genre: String,
        pageSize: Int = 500,
        max: Int = 5000,
        musicFolderId: List<String> = emptyList(),
    ): List<Track> {
        val all = mutableListOf<Track>()
        var offset = 0
        // Pages are counted after duplicate ids are dropped, so a page can come back shorter than
        // pageSize. With the defaults (500, 5000), this makes at most 10 requests.
        while (all.size < max) {
            val page = fetchSongsByGenre(genre, pageSize, offset, musicFolderId)
            all.addAll(page)
            // A short page is taken as the end of the genre, which stops the loop before max is
            // reached.
            if (page.size < pageSize) break
            offset += pageSize
        }
        // The last page can overshoot. With pageSize 3000 and max 5000, two pages give 6000
        // tracks, trimmed here to 5000.
        return if (all.size > max) all.take(max) else all
    }

    suspend fun fetchSong(id: String): Track {
        val body = sendRequest("getSong", mapOf("id" to id))
        val payload = withContext(Dispatchers.Default) {
            SubsonicKtor.json.decodeFromString<SongPayload>(body)
        }
        return DtoMapper.toTrack(payload.song)
    }

    /** Résout une playlist via getPlaylist, avec ses pistes. */
    suspend fun fetchPlaylist(id: String): PlaylistRead {
        val body = sendRequest("getPlaylist", mapOf("id" to id))
        val payload = withContext(Dispatchers.Default) {
            SubsonicKtor.json.decodeFromString<PlaylistPayload>(body)
        }.playlist
        return PlaylistRead(
            playlist = DtoMapper.toPlaylist(payload),
            tracks = payload.entry.items.map(DtoMapper::toTrack),
            undecodableSongCount = payload.entry.undecodableCount,
            serverSongCount = payload.songCount,
        )
    }

    /** Comme [fetchPlaylist] ; si la playlist est introuvable, réessaie avec
     *  l'identifiant de repli, sinon renvoie l'erreur d'origine. */
    suspend fun fetchPlaylistOrFallback(id: String): PlaylistRead {
        try {
            return fetchPlaylist(id)
        } catch (e: ApiException.NotFound) {
            // Without an alternate id, the original NotFound is rethrown unchanged.
            val alternate = TrackIdSets.alternatePlaylistId(id) ?: throw e
            try {
                return fetchPlaylist(alternate)
            } catch (ignored: ApiException) {
            }
            // Any failure of the alternate lookup is discarded, so callers always see the first
            // NotFound.
            throw e
        }
    }

    /** Sélection d'édition d'album construite à partir d'une playlist résolue. */
    fun buildAlbumEdit(id: String, pl: PlaylistRead): AlbumEditCallbacks.Selection {
        val tracks = pl.tracks.map { it.id }
        return AlbumEditCallbacks.Selection(
            playlistId = id,
            knownTrackIds = tracks,
            serverSongCount = pl.serverSongCount,
            undecodableSongCount = pl.undecodableSongCount,
            truncated = false,
        )
    }
}
