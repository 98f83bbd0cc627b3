/*
 * Asks the view model for a playlist's split result, splitting the raw track ids against an empty
 * list when that returns null.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PlaylistSplitter

internal class PlaylistLoadLambda(private val viewModel: DesktopViewModel) {
    suspend operator fun invoke(id: String, trackIds: List<String>): PlaylistSplitter.SplitResult =
        viewModel.resolvePlaylist(id, trackIds) ?: PlaylistSplitter.split(trackIds, emptyList())
}
