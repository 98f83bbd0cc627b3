/*
 * Deletes each item of a playlist source from the track store, one at a time, inside a coroutine
 * scope.
 */
package app.renlevo.desktop

import app.renlevo.android.model.TrackSource
import kotlinx.coroutines.CoroutineScope

internal class StringBatchCoroutine(
    private val strings: TrackSource.PlaylistSource,
    private val manager: AppContext
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        for (item in strings.items()) {
            try {
                // A failed deletion is swallowed, so the remaining items are still tried.
                manager.trackStore().deleteTrack(item)
            } catch (e: Throwable) {
                // Ignore individual deletion errors
            }
        }
    }
}
