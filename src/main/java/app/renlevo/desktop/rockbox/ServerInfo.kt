package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File

/**
 * Copies the playlists made on the player to the server, one way. Each player playlist becomes a
 * server playlist of the same name; one copied before is updated in place, and no other server
 * playlist is touched. Playlists RenleVo wrote to the player are left out. A listed file is
 * matched through the sync manifest when RenleVo wrote it, else by searching the server for the
 * title its name and folders give.
 */
class ServerInfo {

    /** How far a copy got; [details] holds one line per playlist once it is [isFinished]. */
    data class Progress(
        val isFinished: Boolean,
        val resultText: String,
        val currentPlaylist: String,
        val processed: Int,
        val total: Int,
        val details: List<String>,
    )

    private val mutableProgress = MutableStateFlow<Progress?>(null)

    fun progress(): StateFlow<Progress?> = mutableProgress

    /** True while a copy runs. */
    val isDryRun: Boolean get() = mutableProgress.value?.isFinished == false

    suspend fun importPlaylists(library: MusicLibrary, client: SubsonicClient) {
        if (isDryRun) return
        val recordFile = SyncConfigStore.playlistRecordFile(library)
        var record = SyncConfigStore.loadPlaylistRecord(recordFile)
        val playlists = library.readLibrary().playlists.filter { it.file.name !in record.written }
        if (playlists.isEmpty()) {
            mutableProgress.value = Progress(true, "No playlists made on this player.", "", 0, 0, emptyList())
            return
        }
        val byPath = SyncConfigStore.loadManifest(SyncConfigStore.manifestFile(library)).orEmpty()
            .entries.associate { (id, entry) -> entry.path to id }
        val serverIds = runCatching { client.getPlaylists2().map { it.id }.toSet() }.getOrElse {
            mutableProgress.value = Progress(true, it.message ?: "Could not list the server's playlists.", "", 0, 0, emptyList())
            return
        }
        val details = mutableListOf<String>()
        var copied = 0
        playlists.forEachIndexed { index, playlist ->
            mutableProgress.value = Progress(false, "", playlist.name, index, playlists.size, emptyList())
            val files = playlist.files(library)
            val ids = files.mapNotNull { file -> byPath[relativePath(file, library)] ?: matchOnServer(file, client) }
            val missing = files.size - ids.size
            if (ids.isEmpty()) {
                details += "${playlist.name}: no tracks found on the server"
                return@forEachIndexed
            }
            val earlier = record.imported[playlist.file.name]?.takeIf { it in serverIds }
            val outcome = runCatching {
                if (earlier != null) {
                    client.replacePlaylistSongs(earlier, ids)
                    "updated"
                } else {
                    val id = client.createPlaylist(playlist.name, ids)
                    record = record.copy(imported = record.imported + (playlist.file.name to id))
                    "created"
                }
            }
            outcome.onSuccess { what ->
                copied++
                details += "${playlist.name}: $what, ${ids.size} tracks" + if (missing > 0) ", $missing not found" else ""
            }.onFailure { details += "${playlist.name}: ${it.message ?: "the server refused it"}" }
        }
        SyncConfigStore.savePlaylistRecord(record, recordFile)
        val result = if (copied == 1) "Copied 1 playlist to your server." else "Copied $copied playlists to your server."
        mutableProgress.value = Progress(true, result, "", playlists.size, playlists.size, details)
    }

    private fun relativePath(file: File, library: MusicLibrary): String? =
        runCatching { file.canonicalFile.relativeTo(library.root.canonicalFile).invariantSeparatorsPath }.getOrNull()

    private suspend fun matchOnServer(file: File, client: SubsonicClient): String? {
        val album = file.parentFile?.name.orEmpty()
        val artist = file.parentFile?.parentFile?.name.orEmpty()
        val entry = TextNormalizer.ScrobbleEntry(TextNormalizer.titleFromFileName(file.name), artist, album, 0)
        return AudioFileUtils.findTrackId(entry, client)
    }
}
