/*
 * Collects player state and saves a resume point for the current account while playback runs. Each
 * emitted state passes three gates: account ids must be available, resume must be enabled in
 * settings, and the player must be playing a non-empty queue. The saved record holds the current
 * index, position, queue size, a wall-clock timestamp and the match index.
 */
package app.renlevo.desktop

import app.renlevo.android.model.TrackMatcher2
import app.renlevo.desktop.data.ResumePoint
import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class ResumePointCollector<T>(
    private val appContext: AppContext,
    private val scope: CoroutineScope,
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        val (serverId, userId) = appContext.currentAccountIds() ?: return
        if (!appContext.settingsStore.settings.value.playback.resumeEnabled) return
        if (value.isPlaying && value.queue.isNotEmpty()) {
            val index = TrackMatcher2.matchIndex(appContext.savedTrackIds(), value.queue.map { it.id })
            // Only a match index of exactly 0 skips the save; null or any other value still saves.
            if (index == null || index != 0) {
                // Failures while saving the resume point are ignored.
                scope.runCatching {
                    appContext.resumeRepository.save(
                        ResumePoint(
                            serverId,
                            userId,
                            value.currentIndex,
                            value.positionMs,
                            value.queue.size,
                            System.currentTimeMillis(),
                            index,
                        )
                    )
                }
            }
        }
    }
}
