/*
 * Asks the app context to load details for the given track, passing the whole Track object.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class TrackLoadCoroutine2(private val context: AppContext, val track: Track) {

    suspend fun runSuspend(scope: CoroutineScope) {
        context.loadTrackDetails(track);
    }
}
