package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import kotlinx.coroutines.CoroutineScope

internal class PlaylistUpdateCoroutine2(private val context: AppContext, val playlist: Playlist, val newName: String, val newComment: String, val newPublic: Boolean) {

    suspend fun runSuspend(scope: CoroutineScope) {
        // Only playlist.id is sent; name, comment and visibility come from constructor arguments.
        context.updatePlaylist(playlist.id, newName, newComment, newPublic,);
    }
}
