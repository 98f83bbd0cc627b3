package app.renlevo.desktop.player

import app.renlevo.android.model.MediaItem2
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.StreamInfo
import app.renlevo.android.model.Track

/**
 * What the player shows: the queue and its current item, transport state, position and
 * duration in milliseconds, and the radio station when one plays. Published by
 * [PlaybackController.playbackState].
 */
data class PlayerState(
    val queue: List<Track> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    /** A transcode of the current item is being fetched before it plays. */
    val isPreparing: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    /** The station playing, with the song it announces. */
    val station: RadioStation? = null,
    val bufferedPosition: Long = 0L,
    /** The queue ran out and playback rests on its last item. */
    val isEnded: Boolean = false,
    val isRadio: Boolean = false,
    val canSeek: Boolean = true,
    /** The output takes volume changes: always locally, on a remote output when it says so. */
    val showVolume: Boolean = true,
    val engineStatus: EngineStatus = EngineStatus.Starting,
    /** The playhead for display, steadier than [positionMs]; null while nothing local plays. */
    val playheadMs: Long? = null,
) {
    /** The queue item playing or loaded; none while a station plays. */
    val track: Track? get() = if (isRadio) null else queue.getOrNull(currentIndex)

    /** Something is loaded and held still, neither playing nor finished. */
    val isPaused: Boolean get() = !isPlaying && !isEnded && (track != null || station != null)

    /** What a station announces, for the title lines; null outside radio. */
    val streamInfo: StreamInfo?
        get() = station?.let { s ->
            val streamTitle = listOfNotNull(s.nowPlayingArtist, s.nowPlayingTitle).joinToString(" - ").ifEmpty { null }
            StreamInfo(stationName = s.name, streamTitle = streamTitle, description = if (streamTitle != null) s.name else null)
        }

    /** The station's current song as a media item, for the radio screen and the OS media controls. */
    val currentMedia: MediaItem2?
        get() = station?.let { s ->
            MediaItem2(
                id = s.id,
                title = s.nowPlayingTitle ?: s.name,
                artist = s.nowPlayingArtist,
                album = s.trackInfo?.album,
                coverArtId = s.coverArt,
                radioId = s.id,
                artworkUrl = s.trackArtworkUrl ?: s.favicon,
                subtitle = if (s.nowPlayingTitle != null) s.name else null,
            )
        }
}
