package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.TrackSearcher.TrackSearchSource
import app.renlevo.android.model.Track

/** Adapts the [SubsonicClient] to the [TrackSearchSource] contract by
 * delegating the track search to it. */
internal class TrackSearchAdapter(
    private val api: SubsonicClient,
) : TrackSearchSource {
    /**
     * Query and limit are passed unchanged to the top-songs call.
     */
    override suspend fun searchTracks(query: String, limit: Int): List<Track> =
        api.loadTopSongs(query, limit)
}
