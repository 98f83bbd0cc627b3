package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.coverFrame
import app.renlevo.desktop.data.DownloadHistory
import app.renlevo.desktop.data.DownloadItem
import app.renlevo.desktop.data.DownloadProgress
import app.renlevo.desktop.onPress
import kotlin.ranges.coerceIn

private val completedColor = Color(0xFF34C759)
/**
 * This colour is used for the batch error message.
 */
private val failedColor    = Color(0xFFFF9500)

/**
 * This is the height cap for the Up next list before it starts scrolling.
 */
private val maxListHeight = 220.dp

@Composable
fun DownloadInProgressScene(
    progress: DownloadProgress?,
    bytesPerSecond: Long,
    streamCount: Int,
    queuedCount: Int,
    isPaused: Boolean,
    upNext: List<DownloadItem>,
    history: List<DownloadHistory.Entry>,
    selectedIds: Set<String>,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
    onItemClick: (String) -> Unit,
    onClearHistory: () -> Unit,
    onSelectionChange: (List<Track>, String) -> Unit,
    onHeaderClick: () -> Unit,
    renderCover: @Composable (String, Modifier) -> Unit,
    title: String = "Settings",
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    val scrollState = rememberScrollState()
    var stopConfirm by remember { mutableStateOf(false) }
    // The expanded track list stays open when progress updates. The toggle only shows while tracks
    // is not empty.
    var showAllLog by remember { mutableStateOf(false) }
    // This state is remembered across recompositions. It is changed only through updateSelection.
    var activeLabels by remember { mutableStateOf<Pair<String, String>?>(null) }

    Box(
        modifier = modifier.fillMaxSize().background(colors.background),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(Spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(Spacing.extraLarge)
        ) {
            // Header
            Text(
                text = "‹ $title",
                style = Typography.body,
                color = colors.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.small))
                    .onPress(onHeaderClick)
                    .padding(horizontal = Spacing.small, vertical = 4.dp)
            )

            // There are three states. With no progress and no history, only the empty message
            // shows. With no progress but some history, a short note and the history show. When
            // progress is present, the full view shows.
            if (progress == null && history.isEmpty()) {
                // Empty state
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = Spacing.xxLarge),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Spacing.small)
                ) {
                    Icon(
                        Icons.Filled.ArrowCircleDown, null,
                        modifier = Modifier.size(40.dp),
                        tint = colors.textSecondary
                    )
                    Text(
                        "No downloads in progress",
                        color = colors.textSecondary,
                        style = Typography.heading
                    )
                    Text(
                        "Download an album or playlist and its progress shows up here.",
                        color = colors.textTertiary,
                        style = Typography.caption
                    )
                }
            } else if (progress == null) {
                // Nothing running, but history exists.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.CheckCircle, null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textTertiary)
                    Text("No active downloads", color = colors.textTertiary, style = Typography.body)
                }
                // Both history branches use the same click handler, so selection works the same
                // with or without an active download.
                HistorySection(history, activeLabels, renderCover, onClearHistory) { entry ->
                    activeLabels = updateSelection(selectedIds, onSelectionChange, activeLabels, entry)
                }
            } else {
                // Speed summary
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium)
                ) {
                    // With equal weights, the three stats share the row width in thirds.
                    Stat(Icons.Filled.Speed,
                        formatSpeed(bytesPerSecond),
                        "speed",
                        Modifier.weight(1f))
                    Stat(Icons.Filled.Bolt, streamCount.toString(), "streams", Modifier.weight(1f))
                    Stat(Icons.Filled.Inbox, queuedCount.toString(), "in queue", Modifier.weight(1f))
                }

                // Current download card
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Shapes.large))
                        .background(colors.surface)
                        .padding(Spacing.large),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.large)
                ) {
                    Box(
                        Modifier
                            .size(56.dp)
                            .coverFrame()
                            .clip(RoundedCornerShape(Shapes.extraSmall))
                            .background(colors.surfaceVariant)
                    ) {
                        renderCover(progress.coverUrl, Modifier.fillMaxSize())
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight lets the title shrink and end in an ellipsis, so the
                            // Pause and Stop actions keep their space.
                            Text(progress.title, style = Typography.title, color = colors.textPrimary,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                                modifier = Modifier.weight(1f))
                            // Pause and Stop are hidden once the batch is finished. The isPaused
                            // flag only changes the label, and the caller handles the actual
                            // toggling.
                            if (!progress.isFinished) {
                                TextAction(if (isPaused) "Resume" else "Pause", onTogglePause)
                                // Stop only opens the confirmation prompt. onStop runs only from
                                // the prompt's destructive action.
                                TextAction("Stop") { stopConfirm = true }
                            }
                        }
                        // For example, this reads "3 of 10 tracks · 2 failed". The failed part is
                        // left out when failedCount is zero.
                        Text(
                            "${progress.completedCount} of ${progress.totalCount} tracks" +
                                if (progress.failedCount > 0) " · ${progress.failedCount} failed" else "",
                            style = Typography.caption,
                            color = colors.textSecondary
                        )
                        // Progress bar
                        Box(Modifier.fillMaxWidth().height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(colors.surfaceVariant)) {
                            // fillMaxWidth only accepts a fraction between 0 and 1, so an
                            // out-of-range value is clamped first. For example, 1.2 fills the full
                            // width and -0.1 shows an empty bar.
                            Box(Modifier.fillMaxWidth(progress.fraction.toFloat().coerceIn(0f, 1f)).height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(colors.progressFill))
                        }

                        // Currently downloading
                        if (!progress.isFinished) {
                            // The current track line shows only while the batch is unfinished and
                            // currentTrack is not null.
                            progress.currentTrack?.let { current ->
                                Text(
                                    "Downloading: $current",
                                    color = colors.textTertiary,
                                    style = Typography.caption,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }

                        // The error message shows whether or not the batch has finished.
                        progress.errorMessage?.let { msg ->
                            Text(msg, color = failedColor, style = Typography.caption)
                        }

                        // Toggle for the per-track list
                        if (progress.tracks.isNotEmpty()) {
                            Row(
                                modifier = Modifier
                                    .onPress { showAllLog = !showAllLog },
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    if (showAllLog) "Hide Tracks" else "Show All Tracks",
                                    color = colors.accent,
                                    style = Typography.caption
                                )
                                Icon(
                                    if (showAllLog) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                    null,
                                    modifier = Modifier.size(14.dp),
                                    tint = colors.accent
                                )
                            }
                            if (showAllLog) {
                                Column(
                                    modifier = Modifier.padding(top = 2.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // Every track row is composed at once, with no lazy list, so
                                    // long batches make this column grow.
                                    progress.tracks.forEach { status -> BatchTrackRow(status) }
                                }
                            }
                        }
                    }
                }

                // Up next
                if (upNext.isNotEmpty()) {
                    // The inner list scrolls inside the outer vertically scrolling column. It
                    // needs the heightIn cap because a nested vertical scroll with unbounded
                    // height fails at layout.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Spacing.small)
                    ) {
                        Text("Up next", color = colors.textTertiary, style = Typography.caption)
                        // Own scroll container, capped in height.
                        Column(
                            modifier = Modifier
                                .heightIn(max = maxListHeight)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(Spacing.small)
                        ) {
                            upNext.forEach { item ->
                                DownloadRow(
                                    item = item,
                                    renderCover = renderCover,
                                    onClick = { onItemClick(item.id) }
                                )
                            }
                        }
                    }
                }

                // History
                if (history.isNotEmpty()) {
                    HistorySection(history, activeLabels, renderCover, onClearHistory) { entry ->
                        activeLabels = updateSelection(selectedIds, onSelectionChange, activeLabels, entry)
                    }
                }
            }
        }

        // The scrollbar follows the outer scroll state only. The Up next list scrolls on its own
        // state and has no scrollbar here.
        ScrollableContainer(scrollState)

        // The prompt comes after the scrolling column inside the Box, so it draws on top of the
        // scene.
        if (stopConfirm) {
            ConfirmDialog(
                title = "Stop this download?",
                message = "Tracks already downloaded stay on your computer. " +
                        "Anything still waiting is removed from the queue.",
                confirmLabel = "Stop Downloading",
                onConfirm = { stopConfirm = false; onStop() },
                onDismiss = { stopConfirm = false }
            )
        }
    }
}

/**
 * Handles a click on a history entry: updates the track selection and
 * returns the new active labels.
 */
private fun updateSelection(
    selectedIds: Set<String>,
    onSelectionChange: (List<Track>, String) -> Unit,
    activeLabels: Pair<String, String>?,
    entry: DownloadHistory.Entry
): Pair<String, String>? {
    // A click on an entry that is already selected clears the whole selection and resets the
    // labels to null. Any other click replaces the selection with just this entry's track and
    // keeps the current labels, so this function can clear the labels but never sets new ones.
    if (selectedIds.contains(entry.id)) { onSelectionChange(emptyList(), ""); return null }
    // This passes a one-item list, so selecting an entry drops any earlier selection instead of
    // adding to it.
    onSelectionChange(listOf(entry.track), "")
    return activeLabels
}
