/*
 * Loads an album's tracks through the app client into Compose state, then sets the title; without
 * a client, neither state changes.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

class LoadAlbumTracksAction(
    private val appState: AppState,
    private val album: Album,
    private val tracks: MutableState<List<Track>>,
    private val title: MutableState<String>,
) {
    suspend fun run() {
        val api = appState.client ?: return
        // Any failure becomes an empty list.
        tracks.value = runCatching { api.loadAlbumWithTracks(album.id).second }.getOrDefault(emptyList())
        title.value = album.name
    }
}
