/*
 * Lists the records in recordsFlow, sorted without regard to case by artist, album, disc and track
 * number. handleKey and draw each sort the current records again, so the cursor's index points
 * into the same order in both. A key goes to the cursor first; Enter then plays the sorted list, x
 * or Delete removes the selected download, and p switches pausing. The status line is built from
 * the pause, progress and speed flows of the downloads object.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DownloadRecord
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import kotlinx.coroutines.launch

/**
 * The songs downloaded to this device, by artist and album, and the download running. Enter plays
 * from the song selected on, `x` removes its download, `p` pauses or resumes downloading.
 */
internal class DownloadsScreen(private val context: ClientContext) : ClientScreen {
    private val cursor = ListCursor()

    /**
     * A null artist or album sorts as an empty string and so comes first; a missing disc or track
     * number sorts as 0.
     */
    private fun records(): List<DownloadRecord> =
        context.app.downloads().recordsFlow.value.sortedWith(
            compareBy({ it.artist.orEmpty().lowercase() }, { it.album.orEmpty().lowercase() }, { it.discNumber ?: 0 }, { it.trackNumber ?: 0 }),
        )

    override fun handleKey(key: KeyStroke): Boolean {
        val records = records()
        if (cursor.handleKey(key, records.size)) return true
        val downloads = context.app.downloads()
        val record = records.getOrNull(cursor.selected)
        when {
            key.keyType == KeyType.Enter -> record?.let {
                // The queue is every download in sorted order, starting at the selected one, so
                // Enter on the fifth plays it and then the rest.
                context.app.playback.startQueue(records.map(::toTrack), cursor.selected)
                context.status("Playing ${it.title}", StatusKind.ORDINARY)
            }
            key.keyType == KeyType.Delete || key.character == 'x' -> record?.let {
                // Deleting runs in a coroutine, and the status is set at once, before the delete
                // is done.
                context.scope.launch { downloads.deleteTrack(it.trackId) }
                context.status("Removed the download of ${it.title}", StatusKind.ORDINARY)
            }
            // p switches the downloads object to the other of its paused and running states.
            key.character == 'p' -> if (downloads.pausedFlow.value) downloads.resume() else downloads.pause()
            else -> return false
        }
        return true
    }

    override fun draw(screen: Screen, top: Int, height: Int): TerminalPosition? {
        val palette = screen.theme().palette()
        val downloads = context.app.downloads()
        val records = records()
        screen.drawText(2, top, "Downloads", palette.highlight, bold = true)
        // A finished progress counts as none.
        val progress = downloads.progressFlow.value?.takeIf { !it.isFinished }
        // Paused wins over progress, and progress over the empty note. The total uses integer
        // division, so 3,000,000 bytes show as 2 MB.
        val line = when {
            downloads.pausedFlow.value -> "Paused. p resumes."
            progress != null -> buildString {
                append("Downloading ${progress.title}: ${progress.done} of ${progress.total}")
                if (progress.failed > 0) append(", ${progress.failed} failed")
                val speed = downloads.speedBpsFlow.value
                // Bytes per second are divided by 1024 as integers, so 1,500 gives "1 KB/s" and
                // anything from 1 to 1,023 gives "0 KB/s".
                if (speed > 0) append(" · ${speed / 1024} KB/s")
            }
            records.isEmpty() -> "Nothing downloaded yet. In Browse, d downloads a song, an album or a playlist."
            else -> "${records.size} songs on this device, ${records.sumOf { it.sizeBytes } / (1024 * 1024)} MB"
        }
        screen.drawText(2, top + 1, screen.fitText(line, screen.width - 4), palette.muted)
        // The list starts at top + 3, one row lower than the status line's top + 1 would suggest,
        // so a blank row separates the two.
        cursor.draw(screen, 1, top + 3, screen.width - 2, height - 3, records.size) { i ->
            val r = records[i]
            r.title to listOfNotNull(r.artist, r.album).joinToString(" · ")
        }
        return null
    }

    override fun hints(): List<Pair<String, String>> = listOf("Enter" to "play", "x" to "remove", "p" to "pause/resume")

    /** The song a download holds; it plays from its file. */
    private fun toTrack(record: DownloadRecord) = Track(
        id = record.trackId,
        title = record.title,
        album = record.album,
        artist = record.artist,
        albumId = record.albumId,
        artistId = record.artistId,
        coverArtId = record.coverArtId,
        trackNumber = record.trackNumber,
        discNumber = record.discNumber,
        year = record.year,
        genre = record.genre,
        albumArtist = record.albumArtist,
        duration = record.duration,
    )
}
