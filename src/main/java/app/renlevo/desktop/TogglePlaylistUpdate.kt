/*
 * Toggles whether a playlist's id is pinned, by rewriting the pinned id list inside a settings
 * store update.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import kotlinx.coroutines.CoroutineScope

internal class TogglePlaylistUpdate(
    private val appContext: AppContext,
    private val playlist: Playlist,
) {
    suspend fun runSuspending(scope: CoroutineScope) {
        appContext.settingsStore.update { settings ->
            val pinned = settings.pinnedPlaylistIds.toMutableList()
            // Removal drops only the first matching id; adding appends it, so pins keep insertion
            // order.
            if (playlist.id in pinned) {
                pinned.remove(playlist.id)
            } else {
                pinned.add(playlist.id)
            }
            settings.copy(pinnedPlaylistIds = pinned)
        }
    }
}
