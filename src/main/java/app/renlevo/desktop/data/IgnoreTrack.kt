package app.renlevo.desktop.data

import app.renlevo.android.model.Track

/** Track callback that ignores its argument and returns null. */
internal object IgnoreTrack : (Track) -> Nothing? {
    /**
     * The track is never read; every call yields null.
     */
    override fun invoke(track: Track): Nothing? = null
}
