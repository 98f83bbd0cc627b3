package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// The values the Downloads page's collections are drawn from.

/** Which downloaded collection a page shows. */
enum class SelectionResult { ALBUM, ARTIST, PLAYLIST }

/** One album's run of songs on an artist's downloaded page, under the album [title]. */
data class ArtworkContentScales(val title: String, val entries: List<Entry>) {
    /** A song and its [index] in the page's whole list. */
    data class Entry(val index: Int, val track: Track)
}

/** A downloaded song on the Downloads page: [key] is its id. */
data class RadioRef(val track: Track) {
    val coverArtId: String? get() = track.coverArtId

    fun key(): String = track.id
}

/** An artist with downloaded songs: [id] is unique in the grid, [artistId] opens the artist (null when unknown). */
data class DownloadedArtist(val id: String, val artistId: String?, val name: String?, val tracks: List<RadioRef>)

/**
 * The artists of [tracks] by album artist (then artist), each with its songs in album order,
 * sorted by name.
 */
fun downloadedArtists(tracks: List<Track>): List<DownloadedArtist> =
    tracks.groupBy { track ->
        track.albumArtistId?.takeIf { it.isNotBlank() }
            ?: (track.albumArtist ?: track.artist)?.takeIf { it.isNotBlank() }?.let { "name:${it.lowercase()}" }
            ?: "name:"
    }.map { (key, songs) ->
        val first = songs.first()
        DownloadedArtist(
            id = key,
            artistId = first.albumArtistId?.takeIf { it.isNotBlank() } ?: first.artistId?.takeIf { first.albumArtist == null },
            name = (first.albumArtist ?: first.artist)?.takeIf { it.isNotBlank() },
            tracks = songs.sortedWith(compareBy({ it.album.orEmpty().lowercase() }, { it.discNumber ?: 0 }, { it.trackNumber ?: 0 }))
                .map(::RadioRef),
        )
    }.sortedWith(compareBy({ it.name == null }, { it.name.orEmpty().lowercase() }))

/** A download speed for the Downloads page: "0 KB/s", "850 KB/s", "2.4 MB/s". */
fun formatSpeed(bytesPerSecond: Long): String = when {
    bytesPerSecond >= 1_000_000L -> String.format(Locale.ROOT, "%.1f MB/s", bytesPerSecond / 1_000_000.0)
    else -> "${bytesPerSecond / 1_000L} KB/s"
}

/** When a download batch ended, read from [now]: "Just now", "5 min ago", "Today 14:02", "Yesterday 09:10", "3 Mar 2025". */
object DownloadDateFormatter {
    private val time = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    private val date = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    fun format(epochMs: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val ago = now - epochMs
        if (ago in 0 until 60_000L) return "Just now"
        if (ago in 60_000L until 3_600_000L) return "${ago / 60_000L} min ago"
        val then = Instant.ofEpochMilli(epochMs).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day: LocalDate = then.toLocalDate()
        return when (day) {
            today -> "Today ${time.format(then)}"
            today.minusDays(1) -> "Yesterday ${time.format(then)}"
            else -> date.format(then)
        }
    }
}
