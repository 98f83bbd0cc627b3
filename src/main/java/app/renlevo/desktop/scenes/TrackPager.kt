package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Loads one page of `Track`s.
 */
interface TrackPager {
    /**
     * Suspending; offset and limit pick which page of tracks is returned.
     */
    suspend fun loadTracks(offset: Int, limit: Int): List<Track>
}
