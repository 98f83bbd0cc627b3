/*
 * Turns every playlist list emitted by a flow into a registry update, reading the server config's
 * username anew at each emission rather than once at construction.
 */
package app.renlevo.desktop

import app.renlevo.android.api.PlaylistFilter
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistCommentRegistry
import kotlinx.coroutines.flow.FlowCollector

// Hands the comments of the playlists returned for the current username
// to PlaylistCommentRegistry.
internal class PlaylistCommentCollector(
    private val app: AppContext,
) : FlowCollector<List<Playlist>> {
    override suspend fun emit(value: List<Playlist>) = applyPlaylistComments(value)

    private suspend fun applyPlaylistComments(
        list: List<Playlist>,
    ) {
        // A missing server config gives a null username, which is passed to forUser unchanged.
        PlaylistCommentRegistry.update(
            PlaylistFilter.forUser(list, app.serverConfigFlow().value?.username)
                .map { it.comment },
        )
    }
}
