/*
 * Gets a playlist's name from the view model using its id and track ids.
 */
package app.renlevo.desktop

internal class PlaylistNameLambda(private val viewModel: DesktopViewModel) {
    suspend operator fun invoke(id: String, trackIds: List<String>): String =
        viewModel.resolvePlaylistName(id, trackIds)
}
