package app.renlevo.desktop.rockbox

import java.io.File
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Text rules for matching what is on the player against the server: comparison keys, titles from
 * file names, and the two play logs Rockbox writes (`.scrobbler.log` and `.rockbox/playback.log`).
 */
object TextNormalizer {

    /** One play read from a log. [timestamp] is in seconds of the player's clock, as logged. */
    data class ScrobbleEntry(
        val title: String,
        val artist: String,
        val album: String,
        val timestamp: Long,
    )

    // Leading track numbers in file names: "01 ", "01. ", "01 - ", "1-01 ", "01_".
    private val trackPrefix = Regex("""^\d{1,3}([-.]\d{1,3})?(\s*[-._)]\s*|\s+)""")

    // Plays shorter than this are never counted.
    private const val MIN_TRACK_SECONDS = 30L

    // A play counts after half the track or four minutes, whichever comes first.
    private const val ENOUGH_SECONDS = 240L

    // The player's clock is local time; a day of slack keeps every time zone inside "not in the future".
    private const val CLOCK_SLACK_SECONDS = 86_400L

    /**
     * A comparison key: accents dropped, lower case, "&" read as "and", anything but letters and
     * digits turned into single spaces. "Beyoncé & Co." and "beyonce and co" give the same key.
     */
    fun normalize(text: String): String {
        val plain = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        return plain.lowercase()
            .replace("&", " and ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
    }

    /** The title a file name stands for: no extension, no leading track number, underscores read as spaces. */
    fun titleFromFileName(fileName: String): String {
        val base = fileName.substringBeforeLast('.', fileName).replace('_', ' ').trim()
        // A name that is only a number keeps it, so "01.mp3" is not left without a title.
        return base.replace(trackPrefix, "").trim().ifEmpty { base }
    }

    /** A file name as shown in lists: no extension, underscores read as spaces. */
    fun displayName(fileName: String): String =
        fileName.substringBeforeLast('.', fileName).replace('_', ' ').trim().ifEmpty { fileName }

    /**
     * Plays from an AudioScrobbler log (`#AUDIOSCROBBLER/1.1`): tab-separated artist, album,
     * title, track number, length (s), rating (L listened, S skipped), timestamp. Skipped plays,
     * lines without artist or title, and plays with no clock or a clock ahead of [nowSeconds] are
     * left out. A `#TZ/UTC` log is turned into the local clock so every entry reads the same way.
     */
    fun parseScrobblerLog(text: String, nowSeconds: Long): List<ScrobbleEntry> {
        var utc = false
        val entries = mutableListOf<ScrobbleEntry>()
        for (line in text.lineSequence()) {
            val trimmed = line.trimEnd('\r')
            if (trimmed.startsWith("#")) {
                if (trimmed.trim().equals("#TZ/UTC", ignoreCase = true)) utc = true
                continue
            }
            val fields = trimmed.split('\t')
            if (fields.size < 7) continue
            val (artist, album, title) = Triple(fields[0].trim(), fields[1].trim(), fields[2].trim())
            if (artist.isEmpty() || title.isEmpty() || !fields[5].trim().equals("L", ignoreCase = true)) continue
            val logged = fields[6].trim().toLongOrNull() ?: continue
            val timestamp = if (utc) toLocalClock(logged) else logged
            if (isPlausible(timestamp, nowSeconds)) entries += ScrobbleEntry(title, artist, album, timestamp)
        }
        return entries
    }

    /**
     * Plays from Rockbox's own `playback.log` ("Playback Settings > Logging"): lines of
     * `timestamp:elapsed ms:length ms:path`. Artist and album come from the folders above the file
     * (`…/Artist/Album/01 Title.mp3`), the title from its name. A play counts once half the track
     * or four minutes were heard; tracks under 30 s never count.
     */
    fun parsePlaybackLog(text: String, nowSeconds: Long): List<ScrobbleEntry> {
        val entries = mutableListOf<ScrobbleEntry>()
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            val parts = trimmed.split(':', limit = 4)
            if (parts.size < 4) continue
            val timestamp = parts[0].toLongOrNull() ?: continue
            val elapsed = (parts[1].toLongOrNull() ?: continue) / 1000
            val length = (parts[2].toLongOrNull() ?: continue) / 1000
            if (length < MIN_TRACK_SECONDS || elapsed < minOf(length / 2, ENOUGH_SECONDS)) continue
            if (!isPlausible(timestamp, nowSeconds)) continue
            val file = File(parts[3].replace('\\', '/'))
            val album = file.parentFile?.name.orEmpty()
            val artist = file.parentFile?.parentFile?.name.orEmpty()
            val title = titleFromFileName(file.name)
            if (title.isEmpty() || artist.isEmpty()) continue
            entries += ScrobbleEntry(title, artist, album, timestamp)
        }
        return entries
    }

    /** The key a play is remembered under once submitted: "<timestamp>|<artist>|<title>". */
    fun normalizedKey(entry: ScrobbleEntry): String =
        "${entry.timestamp}|${normalize(entry.artist)}|${normalize(entry.title)}"

    /** Epoch seconds of a player-clock [timestamp], read as wall-clock time in [zone]. */
    fun toEpochSeconds(timestamp: Long, zone: ZoneId): Long =
        LocalDateTime.ofEpochSecond(timestamp, 0, ZoneOffset.UTC).atZone(zone).toEpochSecond()

    private fun toLocalClock(epochSeconds: Long): Long {
        val local = LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneId.systemDefault().rules.getOffset(java.time.Instant.ofEpochSecond(epochSeconds)))
        return local.toEpochSecond(ZoneOffset.UTC)
    }

    private fun isPlausible(timestamp: Long, nowSeconds: Long): Boolean =
        timestamp > 0 && timestamp <= nowSeconds + CLOCK_SLACK_SECONDS
}
