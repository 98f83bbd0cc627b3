/*
 * Suspending task that passes the album id from state, together with the current albums list, to
 * context.syncAlbums.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Album
import kotlinx.coroutines.CoroutineScope

internal class SyncAlbumCoroutine(
    private val context: AppContext,
    private val state: TrackListState,
    private val albums: MutableState<List<Album>>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // State must be an AlbumEvent, or the cast throws.
        val albumId = (state as TrackListState.AlbumEvent).album().id
        context.syncAlbums(albumId, albums.value)
    }
}
