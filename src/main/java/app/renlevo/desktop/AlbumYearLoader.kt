/*
 * Fetches an album's release year into a Compose state for a track that has no original release
 * year of its own, using the app's client from inside a coroutine.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class AlbumYearLoader(
    private val track: Track,
    private val appState: AppState,
    private val state: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A known original year wins, so no request is made and the state keeps its value.
        if (track.originalReleaseYear != null) {
            return
        }
        val albumId = track.albumId ?: return
        val api = appState.client ?: return
        val result = runCatching { api.loadAlbumWithTracks(albumId) }
        // A failed lookup leaves the year unknown.
        val year = result.getOrNull()?.first?.year
        // Writes null when the album has no year, replacing any earlier value.
        state.value = year
    }
}
