package app.renlevo.desktop

import app.renlevo.desktop.data.SavedServer

private class ConnectServerLambda(
    private val server: SavedServer,
    private val appContext: AppContext,
) {
    suspend operator fun invoke() {
        val config = server.config
        val newClient = appContext.clientFor(config)
        // If the ping fails, the current session is left as it was. Only the error text and the
        // connecting flag change.
        runCatching { newClient.ping() }
            .onFailure {
                appContext.connectError.value =
                    it.message ?: "Could not reach that server."
                appContext.connecting.value = false
                // Because onFailure is inline, this returns from invoke itself.
                return
            }

        appContext.resetSession()
        // A failure to warm up is ignored and connecting continues.
        runCatching { appContext.cacheStore().warmUp() }

        appContext.setClient(newClient)
        appContext.activeConfig.value = config
        appContext.prepareLibrary(config)
        appContext.bindServer(config)
        appContext.sessionManager().clear()

        // Sync the library before navigating home.
        runCatching { appContext.syncEngine().syncLibrary(config) }

        appContext.finishConnecting()
        appContext.navigate(Acknowledgement.HOME, addToBackStack = true)
        appContext.connecting.value = false
    }
}
