/*
 * Replaces one playlist's tracks through the view model, using the id and tracks given at
 * construction and with refresh requested.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class ReplaceTracksLambda(
    private val viewModel: DesktopViewModel,
    private val playlistId: String,
    private val tracks: List<Track>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.replacePlaylistTracks(playlistId, tracks, refresh = true)
    }
}
