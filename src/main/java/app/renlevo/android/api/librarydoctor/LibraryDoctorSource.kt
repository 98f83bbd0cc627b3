package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track

/**
 * [LyricsSource] backed by [SubsonicClient], with an optional [SessionApiClient]
 * for value lookups and bulk track listing. Without a client those give an
 * empty map or null.
 */
class LibraryDoctorSource(
    private val api: SubsonicClient,
    private val client: SessionApiClient?,
    private val enabled: Boolean = false,
) : LyricsSource {

    /**
     * False unless set when the source is built.
     */
    override fun isEnabled(): Boolean = enabled

    /**
     * Uses an empty query, passing count and offset through for paging.
     */
    override suspend fun searchTracks(offset: Int, count: Int): List<Track> =
        api.search("", 0, 0, count, songOffset = offset).tracks

    override suspend fun loadValues(values: List<String>): Map<String, String> {
        return client?.fetchValues(values) ?: emptyMap()
    }

    /**
     * Null lyrics or lines that are all blank give false.
     */
    override suspend fun hasLyrics(query: String): Boolean =
        api.getLyrics2(query)?.lines?.any { it.text.isNotBlank() } == true

    /**
     * Lists tracks through [client]. Returns null when there is no client or
     * the request fails.
     */
    override suspend fun searchTrackItems(offset: Int, count: Int): List<TrackInfo>? {
        // Null when there is no client or the fetch fails; timingStr is parsed per track.
        return client?.fetchTracks(offset, count)
            ?.map { TrackInfo(it.trackId, it.trackName, TrackInfo.parse(it.timingStr)) }
    }

    override suspend fun hasWordTiming(query: String): Boolean =
        api.getLyrics2(query)?.hasWordTiming == true
}
