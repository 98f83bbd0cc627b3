/*
 * Runs a batch download, passing the whole stored track list in a single downloadTracks call.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

private class AddTracksLambda(
    private val appState: AppState,
    val tracks: List<Track>,
) { suspend fun runWithScope(scope: CoroutineScope) { appState.downloads().downloadTracks(tracks) } }
