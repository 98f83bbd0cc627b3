/*
 * Connects to the server with the given address and username, then parses the link parameters and
 * applies them as custom headers.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class SaveAndLoadCoroutine(
    private val state: AppState,
    private val address: String,
    private val username: String,
    private val params: String,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        state.connectServer(address, username)
        state.applyCustomHeaders(parseLinkParams(params))
    }
}
