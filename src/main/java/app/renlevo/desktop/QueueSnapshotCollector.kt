package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.flow.FlowCollector

// Reduces the player state to (queue ids, current index, isEnded, isPlaying).
class QueueSnapshotCollector(
    private val collector: FlowCollector<List<Any?>>,
) : FlowCollector<PlayerState> {
    /** The snapshot emitted last: an equal one is not passed on. */
    private var last: List<Any?>? = null

    override suspend fun emit(value: PlayerState) {
        // Position is not in the snapshot, so position-only changes yield an equal list.
        val snapshot = listOf(value.queue.map { it.id }, value.currentIndex, value.isEnded, value.isPlaying)
        if (snapshot != last) collector.emit(snapshot.also { last = it })
    }
}
