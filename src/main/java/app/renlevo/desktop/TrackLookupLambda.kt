/*
 * When run, deletes the held track from the library store by its id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

private class TrackLookupLambda(
    private val appState: AppState,
    val track: Track,
) { suspend fun runWithScope(scope: CoroutineScope) { appState.libraryStore.deleteTrack(track.id) } }
