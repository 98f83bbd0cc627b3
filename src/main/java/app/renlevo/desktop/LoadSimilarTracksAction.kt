/*
 * Appends songs similar to the state's first track to the playback queue; a missing client, track
 * or track id ends the call early.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Track

class LoadSimilarTracksAction(
    private val appState: AppState,
    private val state: MutableState<List<Track>>,
) {
    suspend fun run() {
        val api = appState.client ?: return
        val seed = state.value.firstOrNull() ?: return
        val id  = seed.id ?: return
        // Failed or empty lookups leave the queue unchanged.
        runCatching { api.getSimilarSongs(id, 50) }
            .getOrDefault(emptyList())
            .takeIf { it.isNotEmpty() }
            ?.let { appState.playback.appendToQueue(it) }
    }
}
