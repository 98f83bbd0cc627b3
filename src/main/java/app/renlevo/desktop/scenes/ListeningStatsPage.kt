/*
 * Draws the play history as a grid of days by hours, where a cell's colour grows with its play
 * count. The chosen span lives in a remembered BrowseState. The history flow is collected only to
 * key the remember: HeatmapRenderer.buildHeatmap reads the model itself to build the grid, and
 * summarize turns the same grid into the line under the header.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.tui.HeatmapRenderer

/**
 * The Listening Stats destination: when the listening happens, the local play history as a day x
 * hour heatmap ([HeatmapLayout]) over the span picked in the header, as the terminal client's
 * Listening screen shows it.
 */
@Composable
fun ListeningStatsPage(model: AppState) {
    var browse by remember { mutableStateOf(BrowseState()) }
    val history by model.playHistory().collectAsState()
    // The grid is rebuilt only when the history or the span changes, not on every recomposition.
    val data = remember(history, browse) { HeatmapRenderer.buildHeatmap(model, browse) }
    // The busiest cell sets the top of the colour scale. The floor of 1 keeps the division below
    // defined when every cell is 0.
    val busiest = data.cells().maxOf { it.max() }.coerceAtLeast(1)
    val colors = AppTheme.colors
    Column(Modifier.fillMaxSize().padding(Spacing.large)) {
        SceneHeader("Listening Stats") {
            // Choosing a span replaces the whole BrowseState with a fresh one built from that span
            // alone.
            PopupChip(browse.span.label, BrowseState.Span.entries, { it.label }) { browse = BrowseState(it) }
        }
        Text(HeatmapRenderer.summarize(data), style = Typography.body, color = colors.textSecondary)
        Column(Modifier.padding(top = Spacing.large), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            data.cells().forEachIndexed { day, hours ->
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(HeatmapLayout.fallbackPadding.labels()[day], style = Typography.caption, color = colors.textSecondary, modifier = Modifier.width(40.dp))
                    hours.forEach { plays ->
                        // Empty hours stay the surface colour; busier hours take more of the accent.
                        val cell = if (plays == 0) colors.surfaceVariant else colors.accent.copy(alpha = 0.25f + 0.75f * plays / busiest)
                        Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(2.dp)).background(cell))
                    }
                }
            }
            // 43dp is the 40dp day label plus the 3dp gap, so the hour labels start above the
            // first cell. The eight labels 00, 03 … 21 have equal weight, so each spans three
            // cells when a row holds 24 hours.
            Row(Modifier.padding(start = 43.dp)) {
                (0 until 24 step 3).forEach { hour ->
                    Text("%02d".format(hour), style = Typography.caption, color = colors.textTertiary, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
