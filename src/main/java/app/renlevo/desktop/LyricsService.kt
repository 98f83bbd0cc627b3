package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Lyrics
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Lyrics of a track from the server: its lyrics by song id, else its lyrics by artist and title.
 * Lyrics found are kept in a cache folder, one file per track, and read from there the next time
 * without asking the server.
 */
class LyricsService {
    private val json = Json { ignoreUnknownKeys = true }

    /** The lyrics of [trackId], or null when neither the cache nor the server has any. */
    suspend fun fetchLyrics(
        api: SubsonicClient,
        trackId: String,
        artist: String?,
        title: String?,
        cacheDir: File,
    ): Lyrics? {
        val file = File(cacheDir, cacheName(trackId))
        read(file)?.let { return it }
        val found = runCatching { api.getLyrics2(trackId) }.onFailure { e -> if (e is CancellationException) throw e }.getOrNull()?.takeIf { !it.isEmpty }
            ?: title?.let { runCatching { api.fetchLyrics(artist, it) }.onFailure { e -> if (e is CancellationException) throw e }.getOrNull() }?.takeIf { !it.isEmpty }
            ?: return null
        write(file, found)
        return found
    }

    private suspend fun read(file: File): Lyrics? = withContext(Dispatchers.IO) {
        if (!file.isFile) return@withContext null
        runCatching { json.decodeFromString(Lyrics.serializer(), file.readText()) }.getOrNull()
    }

    /** A failed write only means the next fetch asks the server again. */
    private suspend fun write(file: File, lyrics: Lyrics) = withContext(Dispatchers.IO) {
        runCatching {
            file.parentFile?.mkdirs()
            val part = File(file.parentFile, file.name + ".part")
            part.writeText(json.encodeToString(Lyrics.serializer(), lyrics))
            java.nio.file.Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** A file name for [trackId]: characters other than letters, digits, '-' and '_' are hex-escaped. */
    private fun cacheName(trackId: String): String =
        trackId.map { c -> if (c.isLetterOrDigit() && c.code < 128 || c == '-' || c == '_') c.toString() else "%%%04x".format(c.code) }
            .joinToString("") + ".json"
}
