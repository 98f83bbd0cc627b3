/*
 * Redraws from the playback state on each call. With no track it shows the stream, or a note when
 * there is none; with a track it shows the title, a progress bar and the lyrics from LyricsCache.
 * Lyrics are wrapped by layoutLines and kept per track id and width. Synced lyrics put the active
 * line a third of the way down the area, while lyrics without times start at scroll, which draw
 * resets for a new track and clamps to the text.
 */
package app.renlevo.desktop.tui

import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType

/**
 * Now playing: the song or station, its progress, and the song's lyrics. Synced lyrics follow the
 * song with the line being sung lit and kept a third of the way down; lyrics without times scroll
 * with the arrow keys.
 */
internal class NowPlayingScreen(private val context: ClientContext) : ClientScreen {
    private val lyrics = LyricsCache(context.app, context.scope)

    /** First row shown of lyrics without times. */
    private var scroll = 0
    /**
     * The track that scroll belongs to; a different id resets scroll to 0.
     */
    private var scrolledTrack: String? = null

    /** The lyrics laid out for a width, kept while the track and the width stay the same. */
    private var layout: Triple<String, Int, List<WrappedLine>>? = null

    override fun handleKey(key: KeyStroke): Boolean {
        val playback = context.app.playback
        when {
            // Seeking back stops at 0; seeking forward is not limited here.
            key.keyType == KeyType.ArrowLeft -> playback.seekTo((playback.livePositionMs() - SEEK_MS).coerceAtLeast(0))
            key.keyType == KeyType.ArrowRight -> playback.seekTo(playback.livePositionMs() + SEEK_MS)
            key.keyType == KeyType.ArrowUp -> scroll = (scroll - 1).coerceAtLeast(0)
            // Down has no upper bound here; draw clamps scroll back to the last full screen of
            // lyrics.
            key.keyType == KeyType.ArrowDown -> scroll++
            key.character == '+' || key.character == '=' -> playback.setVolume(playback.volumeStateFlow().value + VOLUME_STEP)
            key.character == '-' -> playback.setVolume(playback.volumeStateFlow().value - VOLUME_STEP)
            else -> return false
        }
        return true
    }

    override fun draw(screen: Screen, top: Int, height: Int): TerminalPosition? {
        val theme = screen.theme()
        val palette = theme.palette()
        val state = context.app.playback.playbackState.value
        val track = state.track
        val stream = state.streamInfo
        val width = screen.width - 4
        if (track == null) {
            if (stream == null) {
                screen.drawText(2, top, "Nothing is playing. Pick something in Browse (1).", palette.muted)
            } else {
                // A station without a song title shows the station name on top and "Live radio"
                // below it.
                screen.drawText(2, top, screen.fitText(stream.streamTitle ?: stream.stationName, width), palette.highlight, bold = true)
                screen.drawText(2, top + 1, screen.fitText(if (stream.streamTitle != null) stream.stationName else "Live radio", width), palette.muted)
            }
            return null
        }
        screen.drawText(2, top, screen.fitText(track.title, width), palette.highlight, bold = true)
        screen.drawText(2, top + 1, screen.fitText(listOfNotNull(track.artist, track.album).joinToString(" · "), width), palette.muted)
        val position = context.app.playback.livePositionMs()
        // Progress takes row top + 2, and the lyrics area starts at top + 4.
        drawProgress(screen, top + 2, position, state.durationMs)

        val areaTop = top + 4
        val areaHeight = height - 4
        val found = lyrics.lyricsFor(track.id)
        if (found == null || found.lines.isEmpty()) {
            // isSettledFor tells a finished search with no result apart from one still running.
            val note = if (lyrics.isSettledFor(track.id)) "No lyrics for this song." else "Looking for lyrics…"
            screen.drawText(2, areaTop, note, palette.muted)
            return null
        }
        val lines = layout?.takeIf { it.first == track.id && it.second == width }?.third
            ?: layoutLines(found.lines.map { it.text }, width).also { layout = Triple(track.id, width, it) }
        // The total is the last line's first row plus its segment count, so a last line at row 40
        // that wraps into 2 segments gives 42.
        val totalRows = lines.lastOrNull()?.let { it.row + it.segments.size } ?: 0
        // One line with a start time is enough to treat the lyrics as synced.
        val synced = found.lines.any { it.startMs != null }
        val active = if (synced) lyrics.lineIndexAt(found, position) else -1
        if (scrolledTrack != track.id) {
            scrolledTrack = track.id
            scroll = 0
        }
        // Example: active line at row 30 and an 18-row area give first = 30 - 6 = 24, which is
        // then clamped to 0 through totalRows - areaHeight.
        val first = if (synced) (lines.getOrNull(active)?.row ?: 0) - areaHeight / 3 else scroll
        val start = first.coerceIn(0, (totalRows - areaHeight).coerceAtLeast(0))
        // Storing the clamped value means Down presses past the end don't build up, and a single
        // Up press scrolls back at once.
        if (!synced) scroll = start
        for (line in lines) {
            val color = when {
                !synced -> palette.title
                line.index == active -> palette.highlight
                line.index < active -> palette.muted
                else -> palette.title
            }
            for ((k, segment) in line.segments.withIndex()) {
                val row = line.row + k - start
                // Segments above or below the area are skipped.
                if (row !in 0 until areaHeight) continue
                // Each segment is centred in the width by its display width.
                screen.drawText(2 + (width - screen.textWidth(segment)) / 2, areaTop + row, segment, color, bold = line.index == active)
            }
        }
        return null
    }

    /** The time played, a bar, and the length. */
    private fun drawProgress(screen: Screen, row: Int, position: Long, duration: Long) {
        val theme = screen.theme()
        val palette = theme.palette()
        val played = TerminalClient.clock(position)
        val length = TerminalClient.clock(duration)
        // The bar gets what is left after the margins, both clock texts and two spaces; width 80
        // with "1:23" and "4:05" gives 80 - 4 - 4 - 4 - 2 = 66.
        val bar = screen.width - 4 - screen.textWidth(played) - screen.textWidth(length) - 2
        if (bar < 4) return
        // The position is clamped to the length first; bar 66 at 60,000 of 120,000 ms fills 33
        // cells, and a length of 0 fills none.
        val filled = if (duration > 0) (bar * position.coerceIn(0, duration) / duration).toInt() else 0
        val (done, left) = if (theme.ascii) "=" to "-" else "━" to "─"
        screen.drawText(2, row, played, palette.muted)
        screen.drawText(3 + screen.textWidth(played), row, done.repeat(filled), palette.highlight)
        screen.drawText(3 + screen.textWidth(played) + filled, row, left.repeat(bar - filled), palette.frame)
        screen.putText(row, length, screen.width - 3, palette.muted)
    }

    override fun hints(): List<Pair<String, String>> =
        listOf("Left/Right" to "seek", "+/-" to "volume", "Up/Down" to "scroll")

    private companion object {
        const val SEEK_MS = 10_000L
        const val VOLUME_STEP = 0.05f
    }
}
