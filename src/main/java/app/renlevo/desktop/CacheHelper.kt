package app.renlevo.desktop

import app.renlevo.android.model.RepeatMode
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.player.PlayerState
import app.renlevo.desktop.system.Mpris
import app.renlevo.desktop.system.MprisLoopMode
import app.renlevo.desktop.system.MprisPlayerState
import java.io.File
import kotlinx.coroutines.delay

/** The player as the desktop's media controls see it, and the fetching of their cover copies. */
object CacheHelper {

    /** True when the MPRIS track id [requested] (an object path) names the track [currentId]. */
    fun matchesTrackId(requested: String, currentId: String): Boolean = requested == Mpris.trackPath(currentId)

    /** The MPRIS loop status of the queue's repeat mode. */
    fun toLoopMode(repeatMode: RepeatMode): MprisLoopMode = when (repeatMode) {
        RepeatMode.OFF -> MprisLoopMode.NONE
        RepeatMode.ONE -> MprisLoopMode.TRACK
        RepeatMode.ALL -> MprisLoopMode.PLAYLIST
    }

    /**
     * What MPRIS reports for [state]. [artLookup] gives the `file://` URI of a cached cover by its
     * key: the cover id, `radio-song:<station>` or, for [compilationArt], `compilation-song:<url>`;
     * the volume is the local one in [settings]. A station has no position, length or seeking.
     */
    fun mprisState(
        state: PlayerState,
        artLookup: (String?) -> String?,
        settings: DesktopSettings,
        compilationArt: String?,
    ): MprisPlayerState {
        val track = state.track
        val media = state.currentMedia
        val loaded = track != null || media != null
        val status = when {
            state.isPlaying -> MprisPlayerState.Status.PLAYING
            state.isPaused -> MprisPlayerState.Status.PAUSED
            else -> MprisPlayerState.Status.STOPPED
        }
        val artUrl = when {
            track != null -> compilationArt?.let { artLookup("compilation-song:$it") } ?: artLookup(track.coverArtId)
            media != null -> artLookup("radio-song:${media.radioId}") ?: artLookup(media.coverArtId)
            else -> null
        }
        return MprisPlayerState(
            status = status,
            loopMode = toLoopMode(state.repeatMode),
            shuffle = state.shuffleEnabled,
            volume = settings.outputVolume.toDouble(),
            trackId = track?.id ?: media?.let { "radio:${it.id}" },
            title = track?.title ?: media?.title,
            artists = listOfNotNull(track?.artist ?: media?.artist),
            album = track?.album ?: media?.album,
            albumArtist = track?.albumArtist,
            trackNumber = track?.trackNumber,
            lengthMs = if (track == null) 0L else state.durationMs.takeIf { it > 0L } ?: ((track.duration ?: 0) * 1000L),
            artUrl = artUrl,
            positionMs = if (track == null) 0L else state.positionMs,
            canGoNext = track != null,
            canGoPrevious = track != null,
            canPlay = loaded,
            canPause = loaded,
            canSeek = track != null && state.canSeek,
        )
    }

    /**
     * The pauses before each attempt at fetching a cover copy: at once, then twice more while the
     * server or the network may come back.
     */
    fun sources(): List<Long> = listOf(0L, 2_000L, 10_000L)

    /** The first file [fetch] gives over the attempts [waits]; null when none gave one. */
    suspend fun fetchFile(waits: List<Long>, fetch: () -> File?): File? {
        for (wait in waits) {
            delay(wait)
            fetch()?.let { return it }
        }
        return null
    }
}
