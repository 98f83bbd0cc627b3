/*
 * Asks the app context to delete the given playlist, identified to it only by its id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import kotlinx.coroutines.CoroutineScope

internal class DeletePlaylistCoroutine(private val context: AppContext, val playlist: Playlist) {

    suspend fun runSuspend(scope: CoroutineScope) {
        context.deletePlaylist(playlist.id);
    }
}
