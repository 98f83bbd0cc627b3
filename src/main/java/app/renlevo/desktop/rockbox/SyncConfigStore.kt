package app.renlevo.desktop.rockbox

import app.renlevo.desktop.data.ManifestStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The files RenleVo keeps on the player, all in its `.rockbox` folder: the sync record
 * ([RockboxSyncConfig]), the manifest of the tracks a sync wrote (by track ID) and the record of
 * playlists written to and copied from the player.
 */
object SyncConfigStore {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    fun configFile(library: MusicLibrary): File = File(library.rockboxDir, "renlevo-sync.json")

    fun manifestFile(library: MusicLibrary): File = File(library.rockboxDir, "renlevo-manifest.json")

    fun playlistRecordFile(library: MusicLibrary): File = File(library.rockboxDir, "renlevo-playlists.json")

    /** The sync record in [file]; null when there is none or it cannot be read. */
    fun load(file: File): RockboxSyncConfig? =
        runCatching { json.decodeFromString<RockboxSyncConfig>(file.readText()) }.getOrNull()

    fun save(config: RockboxSyncConfig, file: File) = write(file, json.encodeToString(config))

    /**
     * The manifest in [file], by track ID: empty when there is no file yet, null when the file is
     * there but cannot be read (a sync must then not trust it to decide what to delete).
     */
    fun loadManifest(file: File): Map<String, RockboxSyncManifestEntry>? {
        if (!file.exists()) return emptyMap()
        return runCatching { json.decodeFromString<Map<String, RockboxSyncManifestEntry>>(file.readText()) }.getOrNull()
    }

    fun saveManifest(entries: Map<String, RockboxSyncManifestEntry>, file: File) = write(file, json.encodeToString(entries))

    /** The playlist record in [file]; empty when there is none or it cannot be read. */
    fun loadPlaylistRecord(file: File): RockboxPlaylistRecord =
        runCatching { json.decodeFromString<RockboxPlaylistRecord>(file.readText()) }.getOrDefault(RockboxPlaylistRecord())

    fun savePlaylistRecord(record: RockboxPlaylistRecord, file: File) = write(file, json.encodeToString(record))

    private fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        ManifestStore.writeAtomic(file.toPath(), text)
    }
}

/**
 * Playlist files RenleVo wrote to the player ([written], by file name), so they are not copied
 * back to the server, and the server playlist each player playlist was copied to ([imported]).
 */
@Serializable
data class RockboxPlaylistRecord(
    val written: Set<String> = emptySet(),
    val imported: Map<String, String> = emptyMap(),
)
