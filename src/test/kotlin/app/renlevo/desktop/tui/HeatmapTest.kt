/*
 * Checks how the listening heatmap is built and drawn. HeatmapLayout.build counts play records
 * into a 7×24 grid of weekday by hour in a given zone, keeping only plays inside the chosen span
 * and not after now. HeatmapRenderer.summarize turns a grid into a one-line summary. drawHeatmap
 * shades each cell on a virtual Lanterna terminal, using either Unicode or ASCII glyphs depending
 * on the theme.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.BrowseState
import app.renlevo.desktop.scenes.HeatmapData
import app.renlevo.desktop.scenes.HeatmapLayout
import app.renlevo.desktop.scenes.PlayRecord
import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class HeatmapTest {
    /** Wednesday 2024-05-15, 12:00 UTC. */
    private val now = Instant.parse("2024-05-15T12:00:00Z")

    private fun play(at: String) = PlayRecord(Instant.parse(at), "Song")

    @Test
    fun `plays count by weekday and hour of the zone, inside the span only`() {
        val records = listOf(
            play("2024-05-13T08:10:00Z"), // Monday 08
            play("2024-05-13T08:50:00Z"), // Monday 08
            play("2024-05-12T23:30:00Z"), // Sunday 23 in UTC, Monday 01 at +02:00
            play("2024-05-01T10:00:00Z"), // two weeks back: outside the last 7 days
            play("2024-05-15T13:00:00Z"), // after now
        )
        val layout = HeatmapLayout.fallbackPadding
        val week = layout.build(records, BrowseState(BrowseState.Span.WEEK), now, ZoneOffset.UTC)
        // Three plays count: the two on Monday at 08 and Sunday 23:30. The play on May 1 is
        // outside the last 7 days, and the one at 13:00 comes after now.
        assertEquals(3, week.totalPlays())
        // Row 0 is Monday and the column is the hour, so both Monday 08 plays land in one cell.
        assertEquals(2, week.cells()[0][8])
        assertEquals(1, week.cells()[6][23])
        // The ALL span brings back the May 1 play but still drops the one after now: 3 + 1 = 4.
        assertEquals(4, layout.build(records, BrowseState(BrowseState.Span.ALL), now, ZoneOffset.UTC).totalPlays())
        // At +02:00, Sunday 23:30Z becomes Monday 01:30, so it moves to row 0, column 1.
        assertEquals(1, layout.build(records, BrowseState(BrowseState.Span.WEEK), now, ZoneOffset.ofHours(2)).cells()[0][1])
        assertEquals(listOf(7, 24), week.cells().let { listOf(it.size, it.first().size) })
        assertEquals("Mon", layout.labels().first())
    }

    @Test
    fun `the summary names the busiest cell`() {
        // The seven 9:00 cells add 7 plays and Wednesday 21:00 adds 5, for 12 in all. Day index 2
        // is Wednesday because row 0 is Monday.
        val grid = List(7) { day -> List(24) { hour -> if (day == 2 && hour == 21) 5 else if (hour == 9) 1 else 0 } }
        assertEquals("12 plays  ·  busiest Wed at 21:00", HeatmapRenderer.summarize(HeatmapData(grid)))
        assertEquals("Nothing recorded yet. This fills as you listen.", HeatmapRenderer.summarize(HeatmapData(List(7) { List(24) { 0 } })))
    }

    @Test
    fun `cells shade by the square root of their share of the busiest`() {
        // Monday's first five hours hold 16, 1, 4, 9 and 0. Their shares of the busiest cell are
        // 1, 1/16, 1/4, 9/16 and 0, whose square roots are 1, 0.25, 0.5, 0.75 and 0.
        val grid = List(7) { day -> List(24) { hour -> if (day == 0) listOf(16, 1, 4, 9, 0).getOrElse(hour) { 0 } else 0 } }
        fun row(ascii: Boolean): String {
            val terminal = DefaultVirtualTerminal(TerminalSize(80, 10))
            val lanterna = TerminalScreen(terminal).apply { startScreen() }
            val screen = Screen(lanterna.newTextGraphics(), TuiTheme.of(DesktopSettings(), ascii))
            HeatmapRenderer.drawHeatmap(screen, 0, 0, HeatmapData(grid), 80)
            lanterna.refresh()
            // Reads the glyph of each of those five hours on Monday's row, one every three columns
            // starting at column 5.
            return (0 until 5).joinToString("") { terminal.getCharacter(5 + it * 3, 1).characterString }
        }
        // In order: full for 1, lightest for 0.25, medium for 0.5, dark for 0.75, and a dot for an
        // empty cell. The ASCII theme follows the same order.
        assertEquals("█░▒▓·", row(ascii = false))
        assertEquals("@-=#.", row(ascii = true))
    }
}
