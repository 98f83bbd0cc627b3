/*
 * Deletes the given track's download by its id, through the app state's downloads.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class LoadTrackCoroutine(
    private val appState: AppState,
    private val track: Track,
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        appState.downloads().deleteTrack(track.id)
    }
}
