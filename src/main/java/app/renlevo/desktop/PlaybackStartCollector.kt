package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.flow.FlowCollector

// Marks that playback has started once the player reports playing.
internal class PlaybackStartCollector(
    private val app: AppContext,
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) = onPlaybackState(value)

    private suspend fun onPlaybackState(
        state: PlayerState,
    ) {
        // Only ever sets true; pausing or ending leaves the flag unchanged.
        if (state.isPlaying) {
            app.setPlaybackStarted(true)
        }
    }

}
