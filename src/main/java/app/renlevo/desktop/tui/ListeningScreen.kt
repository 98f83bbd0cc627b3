/*
 * Draws the play history as a day by hour heatmap for one span, which Left and Right step through.
 * Heatmap data comes from HeatmapRenderer.buildHeatmap and is cached together with the history
 * list and the span it was built for, so it is only rebuilt when either changes.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.scenes.BrowseState
import app.renlevo.desktop.scenes.HeatmapData
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType

/** When the listening happens: the play history as a day x hour heatmap over a span picked with the arrow keys. */
internal class ListeningScreen(private val context: ClientContext) : ClientScreen {
    /**
     * Starts at the span a default BrowseState has.
     */
    private var browse = BrowseState()

    /** The heatmap of one history and span, built again when either changes. */
    private var built: Triple<List<RecordedPlay>, BrowseState, HeatmapData>? = null

    override fun handleKey(key: KeyStroke): Boolean {
        val step = when (key.keyType) {
            KeyType.ArrowLeft -> -1
            KeyType.ArrowRight -> 1
            else -> return false
        }
        val spans = BrowseState.Span.entries
        // floorMod wraps both ways, so Left on the first span goes to the last one and Right on
        // the last goes to the first.
        browse = BrowseState(spans[Math.floorMod(browse.span.ordinal + step, spans.size)])
        return true
    }

    override fun draw(screen: Screen, top: Int, height: Int): TerminalPosition? {
        val palette = screen.theme().palette()
        val history = context.app.playHistory().value
        // The history is compared by identity, so a new list from the flow rebuilds the heatmap
        // even if its contents are equal; the span is compared by equality.
        val data = built?.takeIf { it.first === history && it.second == browse }?.third
            ?: HeatmapRenderer.buildHeatmap(context.app, browse).also { built = Triple(history, browse, it) }
        val (previous, next) = if (screen.theme().ascii) "<" to ">" else "‹" to "›"
        screen.drawText(2, top, "Listening", palette.highlight, bold = true)
        screen.drawText(14, top, "$previous ${browse.span.label} $next", palette.title)
        HeatmapRenderer.drawHeatmap(screen, 2, top + 2, data, screen.width - 4)
        // The summary sits at the fixed row top + 11, below the heatmap.
        screen.drawText(2, top + 11, screen.fitText(HeatmapRenderer.summarize(data), screen.width - 4), palette.muted)
        return null
    }

    override fun hints(): List<Pair<String, String>> = listOf("Left/Right" to "span")
}
