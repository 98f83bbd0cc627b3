package app.renlevo.desktop.data

import app.renlevo.android.model.ExplicitStatus
import kotlinx.serialization.Serializable

/**
 * One downloaded track in the download index (`index.json`): the file it was saved as and the
 * track's details, so it can be listed and played without the server.
 */
@Serializable
data class DownloadRecord(
    val trackId: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArtId: String? = null,
    val duration: Int? = null,
    /** Name of the audio file in the download folder. */
    val fileName: String,
    val sizeBytes: Long = 0L,
    /** When the download finished, epoch milliseconds. */
    val downloadedAtMs: Long = 0L,
    /** The server the track came from ([DownloadManager.serverKeyFor]); null = any server. */
    val serverKey: String? = null,
    /** Cached on its own rather than downloaded by the user: evicted first over the cache limit. */
    val autoCached: Boolean = false,
    val albumArtist: String? = null,
    val albumArtistId: String? = null,
    val year: Int? = null,
    val trackNumber: Int? = null,
    val discNumber: Int? = null,
    val genre: String? = null,
    val genres: List<String> = emptyList(),
    /** The quality the user asked for. */
    val requestedTier: String? = null,
    /** The track's lyrics as encoded `Lyrics`, or null. */
    val lyricsJson: String? = null,
    val explicitStatus: ExplicitStatus = ExplicitStatus.UNKNOWN,
    val replayGainTrackDb: Float? = null,
    val replayGainAlbumDb: Float? = null,
    val replayGainTrackPeak: Float? = null,
)
