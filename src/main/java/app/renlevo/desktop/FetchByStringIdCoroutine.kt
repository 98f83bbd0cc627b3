/*
 * Deletes the downloaded track whose key comes from the given radio reference, through the app
 * state's downloads.
 */
package app.renlevo.desktop

import app.renlevo.desktop.scenes.RadioRef
import kotlinx.coroutines.CoroutineScope

internal class FetchByStringIdCoroutine(
    private val appState: AppState,
    private val ref: RadioRef,
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        appState.downloads().deleteTrack(ref.key())
    }
}
