/*
 * Fetches the stored resume point under the playlist's id; any exception from the store becomes a
 * null result.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import app.renlevo.desktop.data.ResumePoint

private class PlaylistLoadCallback(
    private val appState: AppState,
    private val playlist: Playlist,
) { suspend fun runWithContinuation(): ResumePoint? = runCatching { appState.artistStore.loadResumePoint(playlist.id) }.getOrNull() }
