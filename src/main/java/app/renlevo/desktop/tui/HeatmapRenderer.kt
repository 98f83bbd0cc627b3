package app.renlevo.desktop.tui

import app.renlevo.desktop.AppState
import app.renlevo.desktop.scenes.BrowseState
import app.renlevo.desktop.scenes.HeatmapData
import app.renlevo.desktop.scenes.HeatmapLayout
import app.renlevo.desktop.scenes.PlayRecord
import java.time.Instant
import java.time.ZoneId

/**
 * Buckets the local play log into a day x hour grid via [HeatmapLayout]
 * and draws it as shaded level cells.
 */
object HeatmapRenderer {

    /**
     * Builds the grid from the app's local listening log.
     */
    fun buildHeatmap(
        appState: AppState,
        browseState: BrowseState,
        zone: ZoneId = ZoneId.systemDefault(),
    ): HeatmapData {
        val records = appState.playHistory().value.map {
            PlayRecord(Instant.ofEpochMilli(it.playedAtMs), it.title, it.artist, it.album)
        }
        return HeatmapLayout.fallbackPadding.build(records, browseState, Instant.now(), zone)
    }

    /**
     * Draws the grid at ([x], [y]), one row per day label.
     * [width] picks the spacing between hour columns.
     */
    fun drawHeatmap(screen: Screen, x: Int, y: Int, data: HeatmapData, width: Int) {
        val days = data.cells()
        // Floored at 1 so the division below never divides by zero; an empty grid also yields 1.
        val maxCell = days.maxOfOrNull { it.maxOrNull() ?: 0 }?.coerceAtLeast(1) ?: 1
        // Every hour gets a column; on a wide pane that means one char of
        // spacing between cells.
        val step = if (width >= 77) 3 else 2

        // Hour axis every 3 hours: 00 03 06 ... 21.
        for (h in 0 until 24 step 3) {
            val label = "%02d".format(h)
            // The 5-column offset leaves room for the day label and matches the cell offset, so
            // each label sits over its hour's cell.
            screen.drawText(x + 5 + h * step, y, label, screen.theme().palette().muted)
        }

        days.forEachIndexed { d, row ->
            val rowY = y + 1 + d
            screen.drawText(x, rowY, HeatmapLayout.fallbackPadding.labels().getOrElse(d) { "" }, screen.theme().palette().muted)
            for (h in 0 until 24) {
                // Rows shorter than 24 are padded with empty cells.
                val v = row.getOrElse(h) { 0 }
                val cx = x + 5 + h * step
                if (v == 0) {
                    screen.drawText(
                        cx,
                        rowY,
                        if (screen.theme().ascii) "." else "\u00B7",
                        screen.theme().faint(),
                    )
                    continue
                }
                // The square root lifts low counts so they stay visible. With a max of 16, one
                // play gives 0.25 (lightest glyph) and four plays give 0.5 (second glyph).
                val level = kotlin.math.sqrt(v.toDouble() / maxCell.toDouble()).toFloat().coerceIn(0f, 1f)
                val glyph = if (screen.theme().ascii || screen.theme().plainGlyphs()) {
                    when {
                        level < 0.34f -> "-"
                        level < 0.55f -> "="
                        level < 0.78f -> "#"
                        else -> "@"
                    }
                } else {
                    when {
                        level < 0.34f -> "\u2591"
                        level < 0.55f -> "\u2592"
                        level < 0.78f -> "\u2593"
                        else -> "\u2588"
                    }
                }
                // The level is inverted here, so the busiest cell passes 0 to heatColor.
                screen.drawText(cx, rowY, glyph, screen.theme().heatColor(1f - level))
            }
        }
    }

    /**
     * One-line summary: total plays and the busiest cell.
     */
    fun summarize(data: HeatmapData): String {
        // Returning early keeps the summary from naming day 0 at 00:00 as the busiest cell of an
        // empty grid.
        if (data.totalPlays() == 0) return "Nothing recorded yet. This fills as you listen."
        var best = 0
        var dBest = 0
        var hBest = 0
        data.cells().forEachIndexed { d, row ->
            row.forEachIndexed { h, c ->
                if (c > best) {
                    best = c
                    dBest = d
                    hBest = h
                }
            }
        }
        return "${data.totalPlays()} plays  \u00B7  busiest ${HeatmapLayout.fallbackPadding.labels().getOrElse(dBest) { "" }} at %02d:00".format(hBest)
    }

}
