/*
 * Stops radio playback through the app state, but only when the observed player state reports
 * radio; otherwise running it does nothing.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.CoroutineScope

internal class AutoStopCoroutine(
    private val appState: AppState,
    private val state: State<PlayerState>,
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        if (state.value.isRadio) {
            appState.stopRadio()
        }
    }
}
