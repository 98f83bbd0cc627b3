package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.SavedServer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The server credentials: the server last signed in to and the saved servers, with their
 * passwords or API keys. Kept apart from the settings in `servers.json` in the data folder,
 * readable by the user alone where the file system allows it.
 */
class SecretStore {
    @Serializable
    private data class Contents(val current: ServerConfig? = null, val saved: List<SavedServer> = emptyList())

    private val file = DataDirectories.dataDir().resolve("servers.json")
    private val lock = Any()
    private var contents = load()

    /** The server signed in to last, to reconnect at start. */
    fun current(): ServerConfig? = synchronized(lock) { contents.current }

    fun save(config: ServerConfig) = change { it.copy(current = config) }

    /** Forgets the current server (signing out). */
    fun clear() = change { it.copy(current = null) }

    fun savedServers(): List<SavedServer> = synchronized(lock) { contents.saved }

    /** Saves [server], replacing one saved for the same address and user. */
    fun saveServer(server: SavedServer) = change { c ->
        c.copy(saved = c.saved.filterNot { it.sameAs(server) } + server)
    }

    fun removeServer(server: SavedServer) = change { c -> c.copy(saved = c.saved.filterNot { it.sameAs(server) }) }

    /** Gives [server] the name [displayName], keeping its place in the list. */
    fun renameServer(server: SavedServer, displayName: String) = change { c ->
        c.copy(saved = c.saved.map { if (it.sameAs(server)) it.copy(displayName = displayName) else it })
    }

    private fun SavedServer.sameAs(other: SavedServer) =
        config.baseUrl == other.config.baseUrl && username == other.username

    private fun change(transform: (Contents) -> Contents) = synchronized(lock) {
        contents = transform(contents)
        runCatching { write(contents) }
            .onFailure { System.err.println("[RenleVo] could not save servers to $file: ${it.message}") }
    }

    private fun load(): Contents = runCatching {
        if (Files.exists(file)) json.decodeFromString(Contents.serializer(), Files.readString(file)) else Contents()
    }.getOrElse {
        System.err.println("[RenleVo] could not read $file: ${it.message}")
        Contents()
    }

    private fun write(value: Contents) {
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling("servers.json.tmp")
        Files.writeString(temp, json.encodeToString(Contents.serializer(), value))
        runCatching { Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------")) }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
