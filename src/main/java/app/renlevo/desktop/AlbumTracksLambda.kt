/*
 * Fetches an album's tracks with one client call by its id, giving an empty list if that call
 * throws.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal suspend fun Album.loadTracks(
    scope: CoroutineScope,
    client: SubsonicClient,
): List<Track> = runCatching { client.loadAlbumWithTracks(id).second }.getOrDefault(emptyList())
