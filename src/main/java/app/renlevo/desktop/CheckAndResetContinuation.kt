/*
 * Builds a coroutine block that, only if loadAccounts() returns true, passes false to setDarkMode
 * and then resets the API client.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun CheckAndResetContinuation(appState: AppState, state: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    if (appState.loadAccounts()) {
        setDarkMode(state, false)
        appState.resetApiClient()
    }
}
