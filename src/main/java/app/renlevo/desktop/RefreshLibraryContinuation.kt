/*
 * Builds a coroutine block that calls loadIndex on appState's downloads() object.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

fun RefreshLibraryContinuation(appState: AppState): suspend CoroutineScope.() -> Unit = {
    appState.downloads().loadIndex()
}
