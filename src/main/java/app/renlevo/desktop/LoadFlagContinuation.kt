/*
 * Builds a coroutine block that passes loadAddress()'s Boolean result straight to setDarkMode with
 * the given state.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun LoadFlagContinuation(appState: AppState, state: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    val loaded = appState.loadAddress()
    setDarkMode(state, loaded)
}
