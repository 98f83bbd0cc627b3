package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.onPress
import app.renlevo.desktop.player.PlayerState
import kotlin.math.roundToInt

/** One row of the queue panel: the track at [index] of the play queue. */
data class QueueItem(val index: Int, val track: Track)

/** The tracks after the current one, in play order. */
fun upNextItems(state: PlayerState): List<QueueItem> =
    state.queue.withIndex().filter { it.index > state.currentIndex }.map { QueueItem(it.index, it.value) }

/** The tracks before the current one, the latest first. */
fun historyItems(state: PlayerState): List<QueueItem> =
    state.queue.withIndex().filter { it.index < state.currentIndex }.map { QueueItem(it.index, it.value) }.reversed()

/** Where a dragged queue row lands. */
object QueueDrag {
    /**
     * The queue index a row dragged from [from] by [dragPx] lands on: it moves one place for each
     * row height it passed the half of, and stays within [first]..[last].
     */
    fun targetIndex(from: Int, dragPx: Float, rowHeightPx: Float, first: Int, last: Int): Int {
        if (rowHeightPx <= 0f || last < first) return from
        val steps = (dragPx / rowHeightPx).roundToInt()
        return (from + steps).coerceIn(first, last)
    }
}

/**
 * The play queue beside the content: the track playing, what comes next (drag a row by its handle
 * to move it, ✕ removes it, Clear empties it) and what played before. A press on a row plays it.
 */
@Composable
fun QueuePanel(
    state: PlayerState,
    coverUrl: (String?) -> String?,
    onPlay: (Int) -> Unit,
    onMove: (from: Int, to: Int) -> Unit,
    onRemove: (Int) -> Unit,
    onClear: () -> Unit,
) {
    val colors = AppTheme.colors
    val upNext = upNextItems(state)
    val history = historyItems(state)
    Column(Modifier.fillMaxSize().padding(top = Spacing.small)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.medium, vertical = Spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Queue", style = Typography.titleMedium, color = colors.textPrimary, modifier = Modifier.weight(1f))
            if (upNext.isNotEmpty()) {
                Text(
                    "Clear",
                    style = Typography.label,
                    color = colors.accent,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).onPress(onClear).padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
        val current = state.track
        if (current == null && upNext.isEmpty()) {
            EmptyState("Nothing queued", "Songs you play or add to the queue show here.", Icons.Filled.QueueMusic)
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize(), state = rememberLazyListState()) {
            if (current != null) {
                item("now-header") { QueueHeading("Now Playing") }
                item("now") { QueueRow(QueueItem(state.currentIndex, current), coverUrl, true, onPlay, null, null) }
            }
            if (upNext.isNotEmpty()) {
                item("next-header") { QueueHeading("Up Next · ${upNext.size}") }
                val first = upNext.first().index
                val last = upNext.last().index
                items(upNext, key = { "next-${it.index}-${it.track.id}" }) { item ->
                    QueueRow(item, coverUrl, false, onPlay, { dragPx, rowPx ->
                        onMove(item.index, QueueDrag.targetIndex(item.index, dragPx, rowPx, first, last))
                    }, onRemove)
                }
            }
            if (history.isNotEmpty()) {
                item("history-header") { QueueHeading("History") }
                items(history, key = { "history-${it.index}-${it.track.id}" }) { item ->
                    Box(Modifier.alpha(0.6f)) { QueueRow(item, coverUrl, false, onPlay, null, onRemove) }
                }
            }
        }
    }
}

@Composable
private fun QueueHeading(text: String) {
    Text(
        text,
        style = Typography.sectionLabel(),
        color = AppTheme.colors.textTertiary,
        modifier = Modifier.padding(start = Spacing.medium, top = Spacing.medium, bottom = 4.dp),
    )
}

/** One queue row; [onDragEnd] gets the drag distance and the row height, both in pixels. */
@Composable
private fun QueueRow(
    item: QueueItem,
    coverUrl: (String?) -> String?,
    current: Boolean,
    onPlay: (Int) -> Unit,
    onDragEnd: ((Float, Float) -> Unit)?,
    onRemove: ((Int) -> Unit)?,
) {
    val colors = AppTheme.colors
    var dragPx by remember { mutableFloatStateOf(0f) }
    var rowHeight by remember { mutableIntStateOf(1) }
    val latestOnDragEnd by rememberUpdatedState(onDragEnd)
    Row(
        Modifier.fillMaxWidth()
            .onSizeChanged { rowHeight = it.height }
            .zIndex(if (dragPx != 0f) 1f else 0f)
            .graphicsLayer { translationY = dragPx }
            .background(if (current || dragPx != 0f) colors.selection else colors.surface)
            .onPress { onPlay(item.index) }
            .padding(horizontal = Spacing.small, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (onDragEnd != null) {
            Icon(
                Icons.Filled.DragIndicator,
                contentDescription = "Move",
                tint = colors.textTertiary,
                modifier = Modifier.size(18.dp).pointerInput(item.index) {
                    detectVerticalDragGestures(
                        onDragEnd = {
                            latestOnDragEnd?.invoke(dragPx, rowHeight.toFloat())
                            dragPx = 0f
                        },
                        onDragCancel = { dragPx = 0f },
                        onVerticalDrag = { _, amount -> dragPx += amount },
                    )
                },
            )
        } else {
            Box(Modifier.size(18.dp))
        }
        Image(
            coverArtPainter(coverUrl(item.track.coverArtId), 80),
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(4.dp)).background(colors.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f)) {
            Text(
                item.track.title,
                style = Typography.label,
                color = if (current) colors.highlight else colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(item.track.artist.orEmpty(), style = Typography.caption, color = colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        item.track.duration?.let { seconds ->
            Text(DurationFormatter.format(seconds * 1000L), style = Typography.caption, color = colors.textTertiary)
        }
        if (onRemove != null) {
            WithTooltip("Remove from Queue") {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Remove from Queue",
                    tint = colors.textTertiary,
                    modifier = Modifier.size(24.dp).clip(RoundedCornerShape(50)).onPress { onRemove(item.index) }.padding(4.dp),
                )
            }
        } else {
            Box(Modifier.height(24.dp).size(24.dp))
        }
    }
}
