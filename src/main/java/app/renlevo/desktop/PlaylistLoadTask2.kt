package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistSplitter.SplitResult
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class PlaylistLoadTask2(
	private val appState: AppState,
	private val playlist: Playlist,
	private val list: List<String>,
	private val state: MutableState<Triple<Playlist, List<Track>, SplitResult>?>,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
        val id = playlist.id
        val result = appState.resolvePlaylist(id, list)
        // A null result adds the ids straight to the playlist; otherwise the playlist, title-less
        // tracks and split result go into state as a pending action.
        if (result == null) {
            appState.addTracksToPlaylist(id, list)
        } else {
            // Tracks are only known by id here; the title stays empty.
            val resolved = list.map { path -> Track(path, "") }
            setPendingAction(
                state,
                Triple(playlist, resolved, result),
            )
        }
    }
}

/** Puts [action] up for the user to answer; the page shows it while the state holds it. */
private fun <T> setPendingAction(state: MutableState<T>, action: T) {
    state.value = action
}
