package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The playlists downloaded on this computer, with their songs' ids and names, so the offline
 * Home and the Downloads page can list them while the server is out of reach. Each is kept under
 * the server it came from ([DownloadManager.serverKeyFor]); the file is `playlists.json` beside
 * the download index.
 */
class DownloadedPlaylists(private val directory: Path = DataDirectories.dataDir().resolve("downloads")) {
    /** One downloaded playlist of the server [serverKey]. */
    @Serializable
    data class Entry(val serverKey: String?, val id: String, val name: String, val trackIds: List<String>)

    private val json = Json { ignoreUnknownKeys = true }
    private val state = MutableStateFlow(read())
    val entries: StateFlow<List<Entry>> = state.asStateFlow()

    private fun file(): Path = directory.resolve("playlists.json")

    /** Keeps playlist [id] of [serverKey] as [name] with [trackIds], replacing what was kept. */
    @Synchronized
    fun remember(serverKey: String?, id: String, name: String, trackIds: List<String>) {
        val kept = state.value.filterNot { it.serverKey == serverKey && it.id == id } + Entry(serverKey, id, name, trackIds)
        Files.createDirectories(directory)
        ManifestStore.writeAtomic(file(), json.encodeToString(ListSerializer(Entry.serializer()), kept))
        state.value = kept
    }

    /** Renames the song ids of the playlists of [serverKey] by [moved] (old id to new id), after a re-link. */
    @Synchronized
    fun relink(serverKey: String?, moved: Map<String, String>) {
        val kept = state.value.map { entry ->
            if (entry.serverKey != serverKey) entry else entry.copy(trackIds = entry.trackIds.map { moved[it] ?: it })
        }
        if (kept == state.value) return
        Files.createDirectories(directory)
        ManifestStore.writeAtomic(file(), json.encodeToString(ListSerializer(Entry.serializer()), kept))
        state.value = kept
    }

    /** Playlist id to its song ids, and playlist id to its name, for the server [serverKey]. */
    fun of(serverKey: String?): Pair<Map<String, List<String>>, Map<String, String>> {
        val mine = state.value.filter { serverKey == null || it.serverKey == null || it.serverKey == serverKey }
        return mine.associate { it.id to it.trackIds } to mine.associate { it.id to it.name }
    }

    private fun read(): List<Entry> {
        val text = ManifestStore.readText(file()) ?: return emptyList()
        // An unreadable file reads as no playlists; the next download writes it again.
        return runCatching { json.decodeFromString(ListSerializer(Entry.serializer()), text) }.getOrDefault(emptyList())
    }
}
