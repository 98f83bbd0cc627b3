/*
 * Has the app state's downloads load their index, suspending until that call returns.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class ReloadStationsCoroutine(
    private val appState: AppState,
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        appState.downloads().loadIndex()
    }
}
