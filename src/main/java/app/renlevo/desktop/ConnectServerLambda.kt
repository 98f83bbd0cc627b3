/*
 * Connects to a saved server by building a client from its config and pinging it; only after a
 * successful ping does it reset the session, install the new client and config, start the server
 * session and navigate home.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.SavedServer

internal class ConnectServerLambda(
    private val server: SavedServer,
    private val appContext: AppContext,
) {
    suspend operator fun invoke() {
        val config = server.config
        val newClient = appContext.createClient(config)
        runCatching { newClient.ping() }
            .onFailure {
                appContext.switchError.value =
                    it.message ?: "Could not reach that server."
                appContext.connecting.value = false
                return
            }

        appContext.serverSession.reset()
        runCatching { appContext.downloads().loadIndex() }

        appContext.client = newClient
        appContext.serverConfig.value = config
        appContext.applyServerConfig(config)

        // Sync the library before navigating home.
        runCatching { appContext.startServerSession(config) }

        appContext.onConnected()
        appContext.navigate(SidebarItem.HOME, addToBackStack = true)
        appContext.connecting.value = false
    }
}
