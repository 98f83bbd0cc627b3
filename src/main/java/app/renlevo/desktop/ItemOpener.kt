package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.MediaItem
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackInfo
import app.renlevo.desktop.player.EngineStatus
import app.renlevo.desktop.player.PlaybackController
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/**
 * Plays what a command line names ([MediaItem.Open]) and says what it became:
 * - a stream URL plays as a station, the server's own when it has one with that address;
 * - a local file (a path or a `file:` URL) plays as a track of its own, named by its tags;
 * - anything else is an id on the server signed in to: the song, album, playlist or artist it
 *   names, tried in that order.
 */
class ItemOpener(
    private val client: () -> SubsonicClient?,
    private val playback: PlaybackController,
) {
    /** Starts [item] and returns the report for the command line. */
    suspend fun open(item: MediaItem): TrackInfo {
        if (item !is MediaItem.Open) return unavailable("Only an item to play can be opened here.")
        (playback.playbackState.value.engineStatus as? EngineStatus.Failed)?.let { return unavailable(it.message) }
        val target = item.target.trim()
        if (isStreamUrl(target)) return playStream(target)
        localFile(target)?.let { return playFile(it) }
        return playServerItem(target)
    }

    private suspend fun playStream(url: String): TrackInfo {
        val known = client()?.let { api -> runCatching { api.getInternetRadioStations2() }.getOrNull() }
            ?.firstOrNull { it.streamUrl == url }
        val station = known ?: RadioStation(id = url, name = runCatching { URI(url).host }.getOrNull() ?: url, streamUrl = url)
        playback.playStation(station, url)
        playback.resolveStationArtwork(url, station.homePageUrl)
        return TrackInfo(TrackInfo.Status.PLAYING, title = station.name)
    }

    private suspend fun playFile(file: File): TrackInfo {
        val track = withContext(Dispatchers.IO) { localTrack(file) }
        playback.startQueue(listOf(track), 0)
        return playing(track)
    }

    private suspend fun playServerItem(id: String): TrackInfo {
        val api = client() ?: return unavailable("Sign in to a server to open $id.")
        val lookups: List<suspend () -> List<Track>> = listOf(
            { listOf(api.fetchSong(id)) },
            { api.loadAlbumWithTracks(id).second },
            { api.getPlaylistWithTracks(id).second },
            { api.getArtistDetail(id).second.flatMap { album -> api.loadAlbumWithTracks(album.id).second } },
        )
        for (lookup in lookups) {
            val tracks = runCatching { lookup() }.getOrNull().orEmpty()
            if (tracks.isEmpty()) continue
            playback.startQueue(tracks, 0)
            return playing(tracks.first())
        }
        return unavailable("The server has no song, album, playlist or artist with the id $id.")
    }

    private fun playing(track: Track) = TrackInfo(TrackInfo.Status.PLAYING, track.title, track.artist, track.album)

    private fun unavailable(message: String) = TrackInfo(TrackInfo.Status.UNAVAILABLE, message = message)

    companion object {
        /** What [localTrack] gives a track's id: its file's URL, which the player plays from. */
        const val FILE_SCHEME = "file:"

        /** A URL of some other scheme than `file:`, such as http, https, mms or rtsp. */
        fun isStreamUrl(target: String): Boolean =
            Regex("^[A-Za-z][A-Za-z0-9+.-]*://.+").matches(target) && !target.startsWith(FILE_SCHEME, ignoreCase = true)

        /** The file [target] names when it is an existing file: a `file:` URL or a path. */
        fun localFile(target: String): File? {
            val file = if (target.startsWith(FILE_SCHEME, ignoreCase = true)) {
                runCatching { File(URI(target)) }.getOrNull()
            } else {
                File(target)
            }
            return file?.takeIf { it.isFile }
        }

        /** A track for [file]: its tags' title, artist and album, its name when it has no title tag. */
        fun localTrack(file: File): Track {
            java.util.logging.Logger.getLogger("org.jaudiotagger").level = java.util.logging.Level.OFF
            val tag = runCatching { AudioFileIO.read(file).tag }.getOrNull()
            fun field(key: FieldKey) = tag?.let { runCatching { it.getFirst(key) }.getOrNull() }?.takeIf { it.isNotBlank() }
            return Track(
                id = file.absoluteFile.toPath().toUri().toString(),
                title = field(FieldKey.TITLE) ?: file.nameWithoutExtension,
                artist = field(FieldKey.ARTIST),
                album = field(FieldKey.ALBUM),
                suffix = file.extension.lowercase().ifEmpty { null },
            )
        }
    }
}
