package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DownloadHistory
import app.renlevo.desktop.data.DownloadManager
import app.renlevo.desktop.data.DownloadSource
import app.renlevo.desktop.data.DownloadedPlaylists
import app.renlevo.desktop.scenes.downloadMissingTracks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Starts the downloads the window asks for: songs, an album, an artist's albums, a playlist (only
 * its songs not here yet; it is remembered for the offline Home), and the retry of a batch from the
 * history. What can't be downloaded is told through [notice] (a title and a message).
 */
class DownloadRequests(
    private val scope: CoroutineScope,
    private val downloads: DownloadManager,
    private val client: () -> SubsonicClient?,
    private val playlists: DownloadedPlaylists,
    private val serverKey: () -> String?,
    private val folderIds: () -> List<String>,
) {
    private val noticeState = MutableStateFlow<Pair<String, String>?>(null)
    val notice: StateFlow<Pair<String, String>?> = noticeState.asStateFlow()

    fun dismissNotice() {
        noticeState.value = null
    }

    fun tracks(tracks: List<Track>, title: String? = null) {
        if (tracks.isEmpty()) return
        scope.launch { downloads.downloadTracks(tracks, title) }
    }

    fun album(id: String) = fromServer("Couldn't download the album") { api ->
        val (album, tracks) = api.loadAlbumWithTracks(id)
        downloads.downloadTracks(tracks, album.name)
    }

    /** Every album of artist [id] (in the music folders in use), as one batch. */
    fun artist(id: String) = fromServer("Couldn't download the artist") { api ->
        val (artist, albums) = api.getArtistDetail(id, folderIds())
        val tracks = albums.flatMap { api.loadAlbumWithTracks(it.id).second }
        downloads.downloadTracks(tracks, artist.name)
    }

    fun playlist(id: String) = fromServer("Couldn't download the playlist") { api ->
        val read = api.fetchPlaylist(id)
        playlists.remember(serverKey(), id, read.playlist.name, read.tracks.map { it.id })
        val local = read.tracks.mapNotNullTo(HashSet()) { track -> track.id.takeIf(::isHere) }
        downloadMissingTracks(DownloadSource.Playlist(id, read.playlist.name, read.tracks), local) { tracks, name ->
            scope.launch { downloads.downloadTracks(tracks, name) }
        }?.let { noticeState.value = it }
    }

    /**
     * Downloads again the songs of history [entry] that are not here, under its title; an entry
     * with none missing is told through [notice].
     */
    fun retry(entry: DownloadHistory.Entry) {
        val missing = retryTracks(entry, ::isHere)
        if (missing.isEmpty()) {
            noticeState.value = entry.title to "Every track of ${entry.title} is already on this computer."
        } else {
            tracks(missing, entry.title)
        }
    }

    /** Whether song [id]'s file is on this computer. */
    private fun isHere(id: String): Boolean = downloads.getFilePath(id) != null

    private fun fromServer(failure: String, block: suspend (SubsonicClient) -> Unit) {
        val api = client() ?: run {
            noticeState.value = failure to "Sign in to your server to download."
            return
        }
        scope.launch {
            runCatching { block(api) }.onFailure { noticeState.value = failure to (it.message ?: "The server didn't answer.") }
        }
    }

    companion object {
        /** The songs of [entry] a retry downloads: those whose files are not [here], each once. */
        fun retryTracks(entry: DownloadHistory.Entry, here: (String) -> Boolean): List<Track> =
            entry.tracks.distinctBy { it.id }.filterNot { here(it.id) }
    }
}
