/*
 * Coroutine body that connects the app to a server by putting the URL and credentials into a
 * pairing form and handing it to AppState.connect.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class CastSessionCoroutine(
    private val appState: AppState,
    private val serverUrl: String,
    private val username: String,
    private val password: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        appState.connect(PairingFormState(serverUrl, username = username, password = password))
    }
}
