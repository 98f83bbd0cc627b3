/*
 * Stops playback through the app state's playback object, using its stop-from-controls call.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class StopPlaybackCoroutine(
    private val appState: AppState,
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        appState.playback.stopFromControls()
    }
}
