/*
 * Loads the saved resume point under the album's id, returning null when the store throws.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.desktop.data.ResumePoint

private class AlbumLoadCallback(
    private val appState: AppState,
    private val album: Album,
) { suspend fun runWithContinuation(): ResumePoint? = runCatching { appState.artistStore.loadResumePoint(album.id) }.getOrNull() }
