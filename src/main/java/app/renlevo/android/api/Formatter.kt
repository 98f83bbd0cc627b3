/*
 * Turns server library data into display values: loadStats sends six independent client requests
 * concurrently on the IO dispatcher and folds whichever succeed into one LibraryStatistics, so a
 * field is null when its request failed. The other functions are pure formatters for durations,
 * fractional seconds and timestamps. formatSeconds hands anything of a minute or more to
 * formatDuration, and formatInstant returns null rather than throwing on input it cannot parse.
 */
package app.renlevo.android.api

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object Formatter {
    /**
     * Fetches the counts in parallel, swallowing individual failures; the counts are best-effort.
     */
    suspend fun loadStats(client: SubsonicClient): LibraryStatistics =
        withContext(Dispatchers.IO) {
            // coroutineScope returns only after all six async children finish, so every await
            // below reads a completed result.
            coroutineScope {
                val status = async { runCatching { client.getScanStatus3() }.getOrNull() }
                val artists = async { runCatching { client.listDistinctArtists() }.getOrNull() }
                val genres = async { runCatching { client.fetchGenres() }.getOrNull() }
                val playlists = async { runCatching { client.getPlaylists2() }.getOrNull() }
                val starred = async { runCatching { client.getStarred() }.getOrNull() }
                val folders = async { runCatching { client.fetchMusicFolders() }.getOrNull() }

                val stats = status.await()
                val artistIndex = artists.await()
                val genreList = genres.await()
                val playlistList = playlists.await()
                val folderList = folders.await()
                val starredResult = starred.await()

                // Missing album counts add 0, so counts 3, null and 2 give 5; a total of 0 becomes
                // null rather than a shown zero.
                val totalAlbums = artistIndex?.sumOf { it.albumCount ?: 0 }?.takeIf { it > 0 }
                LibraryStatistics(
                    songCount = stats?.count?.toInt(),
                    albumCount = totalAlbums,
                    artistCount = artistIndex?.size,
                    genreCount = genreList?.size,
                    playlistCount = playlistList?.size,
                    folderCount = folderList?.size,
                    starredSongs = starredResult?.tracks?.size,
                    starredAlbums = starredResult?.albums?.size,
                    starredArtists = starredResult?.artists?.size,
                    isScanning = stats?.scanning ?: false,
                    scanFolderCount = stats?.folderCount?.toInt(),
                    lastScan = stats?.lastScan,
                    scanType = stats?.scanType,
                    lastScanSeconds = stats?.lastScanSeconds,
                )
            }
        }

    fun formatDuration(seconds: Long): String {
        if (seconds <= 0) return "0m"
        // For 90061 seconds this yields 1 day, 1 hour and 1 minute, giving "1d 1h 1m"; 86400 gives
        // "1d 0h 0m" because zero parts are kept once a larger unit shows.
        val days = seconds / 86_400
        val hours = (seconds % 86_400) / 3600
        val minutes = (seconds % 3600) / 60
        return when {
            days > 0 -> "${days}d ${hours}h ${minutes}m"
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m"
            else -> "${seconds}s"
        }
    }

    fun formatSeconds(value: Double): String = when {
        // Sub-second values keep one decimal, so 0.42 gives "0.4s", and negatives are clamped to
        // "0.0s".
        value < 1.0 -> String.format(Locale.ROOT, "%.1fs", value.coerceAtLeast(0.0))
        // Rounds to whole seconds, so 59.6 shows as "60s"; values of 60 or more are truncated, so
        // 125.9 gives "2m".
        value < 60.0 -> String.format(Locale.ROOT, "%.0fs", value)
        else -> formatDuration(value.toLong())
    }

    /** Parses an RFC 3339 instant and renders it in the device locale. */
    fun formatInstant(raw: String): String? = runCatching {
        val instant = Instant.parse(raw)
        // Uses a medium date with a short time, in the device's current time zone.
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
            .format(instant.atZone(ZoneId.systemDefault()))
    }.getOrNull()
}
