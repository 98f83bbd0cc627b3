package app.renlevo.desktop.player

import app.renlevo.android.model.AudioSettings
import app.renlevo.android.model.MediaItem2
import app.renlevo.android.model.ReplayGainMode
import app.renlevo.android.model.ReplayGainSettings

/**
 * A local audio engine: one main player for the queue, plus extra players ([openHandle]) that a
 * crossfade runs beside it. Positions and durations are in milliseconds, volumes in 0..1.
 */
interface AudioPlayer {
    /** Told of state changes, ends, failures and stream metadata. */
    var listener: PlayerListener?

    /** Where the main player is, 0 when it has nothing. */
    fun positionMs(): Long

    /** Length of the loaded media, 0 while unknown. */
    fun durationMs(): Long

    /** Position up to which media is buffered ahead of playback. */
    fun bufferedMs(): Long

    fun isPlaying(): Boolean

    /** True while the media opens or buffers. */
    fun isBuffering(): Boolean

    /** True while a media is loaded, playing or not. */
    fun isLoaded(): Boolean

    /** Opens [filePath] (a URL or file URI) and plays it from [startTimeMs]. */
    fun play(filePath: String, startTimeMs: Long = 0L)

    /** Opens [filePath] at [startTimeMs] and holds it paused. */
    fun load(filePath: String, startTimeMs: Long = 0L)

    fun pause()

    fun resume()

    fun stop()

    fun seekTo(positionMs: Long)

    fun setVolume(volume: Float)

    /** Band gains and preamp in dB; [enabled] false takes the equalizer out. */
    fun setEqualizer(enabled: Boolean, bandDb: List<Float>, preampDb: Float)

    /** ReplayGain for the library tracks opened from now on. */
    fun setGainMode(mode: ReplayGainMode, settings: ReplayGainSettings)

    /** ReplayGain for one media about to be opened, from what is known of it. */
    fun setMediaInfo(mediaInfo: MediaItem2, gainSettings: ReplayGainSettings)

    /** The playing track's ReplayGain in dB, applied on top of the equalizer's preamp. */
    fun setTrackGain(gainDb: Float)

    /** Output format, buffer size and resampler, as far as the engine can apply them. */
    fun configure(outputFormat: AudioSettings.OutputFormat, bufferSize: Int, resampleQuality: AudioSettings.ResampleQuality)

    /** Opens [filePath] on a player of its own at [volume], started from [startTimeMs]; null when it cannot. */
    fun openHandle(filePath: String, startTimeMs: Long, volume: Float): PlaybackHandle?

    /** Releases the engine; nothing may be called after. */
    fun close()

    /** Engine events, delivered on the engine's own thread. */
    interface PlayerListener {
        fun onStateChanged()

        /** Playback stopped without being asked to. */
        fun onInterrupted()

        /** The media played to its end. */
        fun onEnded()

        fun onError()

        /** Stream metadata: artist and title as far as the stream tells them. */
        fun onMetadata(artist: String?, title: String?)
    }

    /** An extra player opened by [openHandle]. */
    interface PlaybackHandle {
        /** True once it plays. */
        fun isReady(): Boolean

        /** True when it failed or was closed. */
        fun isFailed(): Boolean

        /** Its position, -1 once closed. */
        fun positionMs(): Long

        fun seekTo(positionMs: Long)

        fun setVolume(volume: Float)

        fun close()
    }
}
