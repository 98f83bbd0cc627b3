package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import app.renlevo.desktop.data.SavedServer

// The server a player's music came from, as the sync screen names it.
object ServerIdentity {
    /** A name for that server (a saved server's name, or its host). */
    data class ConfigOption(val label: String)

    /**
     * Names the server a player was synced from: "this server" when it is the one signed in to
     * (synced by another user), else the saved server whose address or alternate address the
     * player recorded, by its display name; null when it is none of them (the host is shown then).
     */
    class Resolver(private val savedServers: () -> List<SavedServer>) {

        fun resolve(library: MusicLibrary, client: SubsonicClient, serverUrl: String?, username: String?): ConfigOption? {
            val recorded = library.readSyncConfig() ?: return null
            val url = recorded.serverURL?.let(::normalize) ?: return null
            if (url == normalize(serverUrl ?: client.baseUrl) && !recorded.serverUsername.equals(username, ignoreCase = true)) {
                return ConfigOption("this server")
            }
            val saved = savedServers().filter { server ->
                listOfNotNull(server.config.baseUrl, server.config.alternateUrl).any { normalize(it) == url }
            }
            val match = saved.firstOrNull { it.username.equals(recorded.serverUsername, ignoreCase = true) } ?: saved.firstOrNull()
            return match?.let { ConfigOption(it.displayName) }
        }

        private fun normalize(url: String): String = url.trim().trimEnd('/').lowercase()

        companion object {
            @Volatile
            private var current = Resolver { emptyList() }

            /** The resolver over the servers saved in the app (none until [install]). */
            fun instance(): Resolver = current

            fun install(resolver: Resolver) {
                current = resolver
            }
        }
    }
}
