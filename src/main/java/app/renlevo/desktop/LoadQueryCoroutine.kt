/*
 * Parses link parameters from the query and applies them to the app state as custom headers.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class LoadQueryCoroutine(
    private val state: AppState,
    private val query: String,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        state.applyCustomHeaders(parseLinkParams(query))
    }
}
