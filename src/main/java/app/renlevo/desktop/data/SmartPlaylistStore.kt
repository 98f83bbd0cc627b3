package app.renlevo.desktop.data

import app.renlevo.android.model.SmartPlaylist
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The smart playlists made on this device (their rules; the songs are worked out when one is
 * opened), kept in `smart-playlists.json` in the data folder.
 */
class SmartPlaylistStore(private val file: Path = DataDirectories.dataDir().resolve("smart-playlists.json")) {
    private val lock = Any()
    private val flow = MutableStateFlow(load())

    val playlists: StateFlow<List<SmartPlaylist>> = flow.asStateFlow()

    /** A new, unsaved smart playlist to open in the editor. */
    fun draft(): SmartPlaylist = SmartPlaylist(id = UUID.randomUUID().toString(), name = "")

    /** Saves [playlist], in its place when one with its id is kept already, else at the end. */
    fun save(playlist: SmartPlaylist) = change { list ->
        if (list.any { it.id == playlist.id }) list.map { if (it.id == playlist.id) playlist else it } else list + playlist
    }

    fun delete(id: String) = change { list -> list.filterNot { it.id == id } }

    private fun change(transform: (List<SmartPlaylist>) -> List<SmartPlaylist>) = synchronized(lock) {
        val next = transform(flow.value)
        if (next == flow.value) return@synchronized
        flow.value = next
        runCatching {
            Files.createDirectories(file.toAbsolutePath().parent)
            val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(temp, json.encodeToString(ListSerializer(SmartPlaylist.serializer()), next))
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { System.err.println("[RenleVo] could not save $file: ${it.message}") }
    }

    private fun load(): List<SmartPlaylist> = runCatching {
        if (Files.exists(file)) json.decodeFromString(ListSerializer(SmartPlaylist.serializer()), Files.readString(file)) else emptyList()
    }.getOrElse {
        System.err.println("[RenleVo] could not read $file: ${it.message}")
        emptyList()
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
