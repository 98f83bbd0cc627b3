/*
 * Coroutine body that discards whatever metadata correction is stored under a track's id, using
 * that id as the correction id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class RemoveTrackCoroutine(
    private val appState: AppState,
    private val track: Track,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        appState.metadataCorrections.discardCorrection(track.id)
    }
}
