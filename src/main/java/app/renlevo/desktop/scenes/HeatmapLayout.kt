package app.renlevo.desktop.scenes

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/** Plays counted per day of the week (rows, in the layout's order) and hour of the day (24 columns). */
data class HeatmapData(private val grid: List<List<Int>>) {
    fun cells(): List<List<Int>> = grid

    fun totalPlays(): Int = grid.sumOf { it.sum() }
}

/** How the heatmap is laid out: seven rows, one per day of the week from [firstDay], of 24 hours each. */
class HeatmapLayout(private val firstDay: DayOfWeek) {

    /** The short day names, one per row. */
    fun labels(): List<String> =
        (0L until 7L).map { firstDay.plus(it).getDisplayName(TextStyle.SHORT, Locale.ENGLISH) }

    /**
     * Counts [records] into day x hour cells in [zone]; days and hours without plays are there
     * too, at 0. Only plays inside the span [browse] looks at count: after `now - days` (the whole
     * history when it has no days) and not after [now].
     */
    internal fun build(records: List<PlayRecord>, browse: BrowseState, now: Instant, zone: ZoneId): HeatmapData {
        val from = browse.span.days?.let { now.minus(Duration.ofDays(it)) }
        val grid = List(7) { IntArray(24) }
        for (record in records) {
            if (record.playedAt.isAfter(now) || (from != null && !record.playedAt.isAfter(from))) continue
            val time = record.playedAt.atZone(zone)
            // For example, with weeks from Monday a Sunday play lands in row 6.
            val row = Math.floorMod(time.dayOfWeek.value - firstDay.value, 7)
            grid[row][time.hour]++
        }
        return HeatmapData(grid.map { it.toList() })
    }

    companion object {
        /**
         * The layout used when nothing else is chosen: weeks from Monday, as ISO counts them, with
         * the quiet days and hours padded in as empty cells.
         */
        val fallbackPadding = HeatmapLayout(DayOfWeek.MONDAY)
    }
}
