package app.renlevo.desktop.player

import app.renlevo.android.model.MediaItem2
import app.renlevo.android.model.ReplayGainMode
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.Track
import kotlin.math.log10

/**
 * libVLC's ReplayGain options for a media: libVLC reads the gain tags of the file itself and
 * applies the mode, the preamp, the gain for untagged files and the peak protection named here.
 * libVLC 3.0 honours these as options of its instance; handed to a single media it leaves them
 * unused, as the audio output takes its settings from the player, not from the media.
 */
object ReplayGainOptions {
    /** Options for [mediaInfo] (null for a library track); a station gets none, as a live stream has no tags. */
    fun optionsFor(mediaInfo: MediaItem2?, settings: ReplayGainSettings): List<String> {
        val mode = if (mediaInfo?.radioId != null) ReplayGainMode.OFF else settings.mode
        if (mode == ReplayGainMode.OFF) return listOf(":audio-replay-gain-mode=none")
        return listOf(
            ":audio-replay-gain-mode=${mode.name.lowercase()}",
            ":audio-replay-gain-preamp=${settings.preampDb}",
            ":audio-replay-gain-default=${settings.fallbackDb}",
            if (settings.preventClipping) ":audio-replay-gain-peak-protection" else ":no-audio-replay-gain-peak-protection",
        )
    }

    /**
     * The gain in dB for [track] under [mode]: its track or album gain from the server's tags (the
     * fallback when untagged) plus the preamp, held so the peak stays below full scale when asked.
     * libVLC applies per-media ReplayGain options to nothing, so the player applies this itself.
     */
    fun gainDbFor(track: Track?, mode: ReplayGainMode, settings: ReplayGainSettings): Float {
        if (track == null || mode == ReplayGainMode.OFF) return 0f
        val tagged = when (mode) {
            ReplayGainMode.ALBUM -> track.replayGainAlbumDb ?: track.replayGainTrackDb
            else -> track.replayGainTrackDb
        }
        val gain = (tagged ?: settings.fallbackDb) + settings.preampDb
        val peak = track.replayGainTrackPeak?.takeIf { it > 0f && tagged != null }
        return if (settings.preventClipping && peak != null) minOf(gain, -20f * log10(peak)) else gain
    }
}
