/*
 * Navigates the desktop view model to the playlists sidebar section.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class OpenPlaylistsLambda(private val viewModel: DesktopViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.navigate(SidebarItem.PLAYLISTS)
    }
}
