package app.renlevo.android.api

import app.renlevo.android.model.Track

/** The server lookups a similar-songs pass draws on. */
interface InternetService {
    suspend fun getSimilarSongs(id: String, count: Int): List<Track>

    suspend fun loadTopSongs(artist: String, count: Int): List<Track>

    /** Up to [count] songs close to [positiveHint], none of [exclusions]. */
    suspend fun search(count: Int, positiveHint: String?, exclusions: List<String>): List<Track>
}
