/*
 * Fetches a playlist's track ids; any failure gives null, while an empty playlist gives an empty
 * list.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient

internal class TrackIdsLambda(
    private val context: AppContext,
    private val client: SubsonicClient,
) {
    suspend operator fun invoke(id: String): List<String>? =
        runCatching { client.getPlaylistWithTracks(id).second.map { it.id } }.getOrNull()
}
