package app.renlevo.desktop.player

import app.renlevo.android.model.ReplayGainMode
import app.renlevo.android.model.Track

/** The ReplayGain mode that fits the queue. */
object GainModeResolver {
    /**
     * Album gain keeps an album's own loudness steps, so it applies while the queue is one album;
     * songs gathered from several albums are levelled by track gain instead.
     */
    fun resolve(mode: ReplayGainMode, tracks: List<Track>): ReplayGainMode {
        if (mode != ReplayGainMode.ALBUM) return mode
        val albums = tracks.map { it.albumId ?: it.album }.distinct()
        return if (albums.size <= 1 && albums.firstOrNull() != null) ReplayGainMode.ALBUM else ReplayGainMode.TRACK
    }
}
