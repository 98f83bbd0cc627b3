package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.flow.FlowCollector

// Forwards only the playing flag of each player state.
class FlowFilterCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<PlayerState> {
    /**
     * Every state is forwarded, so repeated equal flags are emitted again.
     */
    override suspend fun emit(value: PlayerState) {
        collector.emit(value.isPlaying)
    }
}
