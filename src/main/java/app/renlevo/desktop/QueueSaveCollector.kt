/*
 * The emitted snapshot only triggers the save: queue, index and position are read from the live
 * playback state at emission time, so the file reflects the player even if the snapshot lags
 * behind it.
 */
package app.renlevo.desktop

import app.renlevo.android.model.SavedQueueFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Saves the play queue each time the queue snapshot changes; write
// failures are ignored.
internal class QueueSaveCollector(
    private val app: AppContext,
    private val scope: CoroutineScope,
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) = saveQueue(value)

    private suspend fun saveQueue(
        @Suppress("UNUSED_PARAMETER") keys: List<Any?>,
    ) {
        val state = app.playback.playbackState.value
        // An empty or ended queue is not written, so whatever file was saved before is left as it
        // was.
        if (state.queue.isEmpty() || state.isEnded) {
            return
        }
        // Because runCatching swallows the exception, a failed write does not end the collection
        // of later snapshots.
        runCatching {
            SavedQueueFile.write(
                path = app.savedQueuePath(),
                queue = state.queue,
                index = state.currentIndex,
                positionMs = state.positionMs,
            )
        }
    }


}
