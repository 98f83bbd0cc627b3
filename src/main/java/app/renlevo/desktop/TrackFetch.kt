/*
 * Loads an album with its tracks and returns only the second part of the pair.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient

class TrackFetch(private val client: SubsonicClient) {
    suspend fun runSuspend(query: String) = client.loadAlbumWithTracks(query).second
}
