/*
 * Saves a fixed list of tracks as a playlist, using the name, description and public flag captured
 * at construction, by delegating to AppState when invoked.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

// Saves the given tracks as a playlist.
internal class PlaylistSaveAction(
    private val appState: AppState,
    private val name: String,
    private val tracks: List<Track>,
    private val description: String,
    private val pub: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        appState.savePlaylistFromTracks(name, tracks, description, pub)
    }
}
