/*
 * Starts a playlist edit for the given edit state, supplying playlist and name lookups built on
 * the shared view model. Each split result that runPlaylistEdit reports is stored in splitState,
 * together with its playlist and this instance's tracks.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEditState
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.android.model.Track
import app.renlevo.desktop.playlist.runPlaylistEdit
import kotlinx.coroutines.CoroutineScope

internal class PlaylistDetailLambda(
    private val editState: PlaylistEditState,
    private val onEditStateChange: (PlaylistEditState) -> Unit,
    private val viewModel: DesktopViewModel,
    private val tracks: List<Track>,
    private val splitState: MutableState<Triple<Playlist, List<Track>, PlaylistSplitter.SplitResult>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Fresh load and name adapters are built on every invocation. The stored tracks are the
        // list captured at construction, so a later track change needs a new instance.
        runPlaylistEdit(
            editState,
            PlaylistLoadLambda(viewModel)::invoke,
            PlaylistNameLambda(viewModel)::invoke,
            { playlist: Playlist, result: PlaylistSplitter.SplitResult ->
                // Remember the playlist together with the current tracks and the split result
                splitState.value = Triple(playlist, tracks, result)
            },
            onEditStateChange,
        )
    }
}
