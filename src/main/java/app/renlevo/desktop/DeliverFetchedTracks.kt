/*
 * Fetches a track list with a suspending supplier, passes it through appContext.prepareTracks,
 * then hands the result to a callback.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

private class DeliverFetchedTracks(
    private val function0: suspend () -> List<Track>,
    private val function: (List<Track>) -> Unit,
    private val appContext: AppContext,
) {
    suspend fun runSuspending(scope: CoroutineScope) {
        // The fetch completes before preparation starts, and the callback receives only the
        // prepared list.
        function(appContext.prepareTracks(function0()))
    }
}
