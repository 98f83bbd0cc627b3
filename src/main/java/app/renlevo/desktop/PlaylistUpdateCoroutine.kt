/*
 * Suspending task that forwards the playlist id, first, second and the nullable flag unchanged to
 * context.syncPlaylist.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class PlaylistUpdateCoroutine(
    private val context: AppContext,
    private val state: TrackListState,
    private val first: String,
    private val second: String,
    private val flag: Boolean?,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // State must be a PlaylistItem, or the cast throws.
        context.syncPlaylist((state as TrackListState.PlaylistItem).playlist.id, first, second, flag)
    }
}
