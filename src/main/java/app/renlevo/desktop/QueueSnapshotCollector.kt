package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.flow.FlowCollector

// Reduces the player state to (queue ids, current index, isEnded, isPlaying).
class QueueSnapshotCollector(
    private val collector: FlowCollector<List<Any?>>,
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        // Position is not in the snapshot, so position-only changes yield an equal list.
        collector.emit(listOf(value.queue.map { it.id }, value.currentIndex, value.isEnded, value.isPlaying))
    }
}
