/*
 * Wraps a player-state flow so that every collect call gets a fresh QueueSnapshotCollector, and
 * thus its own memory of the last snapshot.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QueueSnapshotFlow(
    private val flow: Flow<PlayerState>,
) : Flow<List<Any?>> {
    override suspend fun collect(collector: FlowCollector<List<Any?>>) {
        flow.collect(QueueSnapshotCollector(collector))
    }
}
