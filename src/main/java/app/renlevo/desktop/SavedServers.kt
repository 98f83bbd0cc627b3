package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.SavedServer
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The servers the user saved to switch between, kept with their credentials by [SecretStore];
 * [servers] follows every change.
 */
class SavedServers(private val secrets: SecretStore) {
    private val list = MutableStateFlow(secrets.savedServers())

    val servers: StateFlow<List<SavedServer>> = list.asStateFlow()

    /** Saves [config] under the host of its address; a server saved already for the same address and user is replaced. */
    fun save(config: ServerConfig) = change { secrets.saveServer(SavedServer(displayNameFor(config), config.username, config)) }

    fun rename(server: SavedServer, displayName: String) = change { secrets.renameServer(server, displayName.trim()) }

    fun remove(server: SavedServer) = change { secrets.removeServer(server) }

    private fun change(action: () -> Unit) {
        action()
        list.value = secrets.savedServers()
    }

    companion object {
        /** The host of the server's address ("music.example"), or the address itself when it has none. */
        fun displayNameFor(config: ServerConfig): String =
            runCatching { URI(config.baseUrl).host }.getOrNull()?.takeIf { it.isNotBlank() } ?: config.baseUrl
    }
}
