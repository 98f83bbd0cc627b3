/*
 * Binds one window's back stack, playlist and composer flags and current-destination state, so
 * calling it with a destination forwards all of them to the shared open function.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Reference to open, bound to the window's state.
private class OpenDestinationRef(
    private val appState: AppState,
    private val backStack: SnapshotStateList<TrackListState>,
    private val playlistOpen: MutableState<Boolean>,
    private val composerOpen: MutableState<Boolean>,
    private val ds: MutableState<Destination>,
) : (Destination) -> Unit {
    override fun invoke(destination: Destination) {
        // The state holders are passed as references, so changes open makes to them show in this
        // window.
        open(appState, backStack, playlistOpen, composerOpen, ds, destination)
    }
}
