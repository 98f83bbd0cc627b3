package app.renlevo.desktop.rockbox

import java.io.File

/** A playlist file on the player (`.m3u`/`.m3u8` in its Playlists folder). */
data class PlaylistEntry(
    val name: String,
    val file: File,
) {
    /**
     * The audio files the playlist lists, in order: paths starting with "/" are read from the
     * mount's root, others from the playlist's own folder; comments and blank lines are skipped.
     */
    fun files(library: MusicLibrary): List<File> {
        val text = runCatching { file.readText() }.getOrNull() ?: return emptyList()
        return text.removePrefix("\uFEFF").lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.replace('\\', '/') }
            .map { path -> if (path.startsWith("/")) File(library.rootDir, path.removePrefix("/")) else File(file.parentFile, path) }
            .toList()
    }

    companion object {
        val extensions = setOf("m3u", "m3u8")
    }
}
