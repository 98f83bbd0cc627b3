/*
 * Passes a key, a state string and an enabled flag unchanged to the app context's updateSyncState.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class SetFlagCoroutine(private val context: AppContext, val key: String, val state: String, val enabled: Boolean) {

    suspend fun runSuspend(scope: CoroutineScope) {
        context.updateSyncState(key, state, enabled)
    }
}
