/*
 * Loads one playlist from the client by its key and returns the result unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient

class ApiFetch(private val client: SubsonicClient) {
    suspend fun runSuspend(key: String) = client.fetchPlaylist(key)
}
