package app.renlevo.desktop

import androidx.compose.foundation.layout.ColumnScope
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

// Returns an empty list when there is no client or the request fails.
private suspend fun runSuspend(appState: AppState, scope: androidx.compose.foundation.layout.ColumnScope, album: Album): List<Track> {
    val api = appState.client ?: return emptyList()
    // Only the tracks half of the loaded result is kept; the album part is dropped.
    return runCatching { api.loadAlbumWithTracks(album.id).second }.getOrDefault(emptyList())
}
