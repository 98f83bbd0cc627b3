package app.renlevo.desktop.data

import app.renlevo.android.model.SmartPlaylist
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The smart playlists made on this device (their rules; the songs are worked out when one is
 * opened), kept in `smart-playlists.json` in the data folder.
 */
class SmartPlaylistStore(private val file: Path = DataDirectories.dataDir().resolve("smart-playlists.json")) {
    private val store = JsonListFile(file, SmartPlaylist.serializer())
    private val lock = Any()
    private val flow = MutableStateFlow(store.read())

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
        store.write(next)
    }

}
