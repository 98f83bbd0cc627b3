/*
 * Removes the download of each given track by its id, in list order, inside a coroutine scope.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class TrackIdBatchCoroutine(
    private val tracks: List<Track>,
    private val manager: AppContext
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        for (track in tracks) {
            try {
                // Catching each failure keeps one bad track from stopping the rest of the batch.
                manager.downloads().deleteTrack(track.id)
            } catch (e: Throwable) {
                // Ignore individual deletion errors
            }
        }
    }
}
