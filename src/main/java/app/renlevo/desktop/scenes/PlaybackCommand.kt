/*
 * Renders the download screen as one scrollable column and picks one of three layouts: an empty
 * state, a history-only view, or the full view of a running download. Download state comes in as
 * plain parameters, and actions that change data go back out through the on* callbacks. The scene
 * keeps only UI state: the scroll position, the stop dialog flag, the track-list toggle and the
 * active labels. Clicks on history rows go through updateSelection, which reads selectedIds and
 * calls onSelectionChange. HistoryRow, SelectionItem, Stat and TextAction are the row and tile
 * pieces the screen is built from.
 */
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
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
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
import app.renlevo.desktop.coverArtFrame
import app.renlevo.desktop.data.DownloadHistory
import app.renlevo.desktop.data.DownloadItem
import app.renlevo.desktop.data.DownloadProgress
import app.renlevo.desktop.onPress
import kotlin.ranges.coerceIn
import androidx.compose.material.icons.filled.Refresh
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.data.DownloadStatus
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Text colour for history entries whose status is COMPLETED.
 */
private val completedColor = Color(0xFF34C759)
/**
 * Used for every failure message here: the failed-track line on the current card, history error
 * details and FAILED status text.
 */
private val failedColor    = Color(0xFFFF9500)

/**
 * Upper bound on the height of the nested Up next list. The outer column already scrolls, so an
 * unbounded inner verticalScroll would get an infinite height constraint, which Compose rejects.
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
    renderCover: @Composable (String?, Modifier) -> Unit,
    title: String = "Settings",
    modifier: Modifier = Modifier,
    onRetry: (DownloadHistory.Entry) -> Unit = {},
) {
    // The theme colours are read once and shared by every branch below.
    val colors = AppTheme.colors
    // The outer column and the ScrollableContainer drawn after it both use this scroll state, so
    // they stay in step.
    val scrollState = rememberScrollState()
    // Pressing Stop only sets this flag. onStop runs only after the user confirms in the dialog at
    // the end of the Box.
    var stopConfirm by remember { mutableStateOf(false) }
    // This toggle is remembered across recompositions, so the per-track list stays open while
    // progress updates arrive.
    var showAllLog by remember { mutableStateOf(false) }
    // This value is passed to both HistorySection calls and is only ever replaced with what
    // updateSelection returns.
    var activeLabels by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The Box stacks the scrolling content, the scroll container and the optional dialog in that
    // order, so the dialog is drawn on top.
    Box(
        modifier = modifier.fillMaxSize().background(colors.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Padding is applied after verticalScroll, so it scrolls with the content instead of
        // staying fixed at the edges.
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

            // The three branches depend on progress and history. With no progress and no history
            // the empty state shows. With history but no progress, a short notice and the history
            // show. With any non-null progress the full view shows, with history appended when
            // present.
            if (progress == null && history.isEmpty()) {
                // Empty state
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = Spacing.xxLarge),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Spacing.small)
                ) {
                    // The icon is decorative, so it has no content description.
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
                    // The icon is decorative and is paired with the text beside it.
                    Icon(Icons.Filled.CheckCircle, null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textTertiary)
                    Text("No active downloads", color = colors.textTertiary, style = Typography.body)
                }
                // History stays available when nothing is running. A click is folded into
                // activeLabels through updateSelection, just as in the active branch.
                HistorySection(history, activeLabels, renderCover, onClearHistory, onRetry) { entry ->
                    activeLabels = updateSelection(selectedIds, onSelectionChange, activeLabels, entry)
                }
            } else {
                // Speed summary
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium)
                ) {
                    // Each of the three tiles has weight 1f, so they split the row width equally
                    // whatever their text lengths are.
                    Stat(Icons.Filled.Speed,
                        formatSpeed(bytesPerSecond),
                        "speed",
                        Modifier.weight(1f))
                    // The raw counts are shown as given, with no formatting or capping.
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
                    // Cover box at a fixed 56 dp. The surfaceVariant background shows wherever
                    // renderCover draws nothing, for example for a null coverArtId.
                    Box(
                        Modifier
                            .size(56.dp)
                            .coverArtFrame()
                            .clip(RoundedCornerShape(Shapes.extraSmall))
                            .background(colors.surfaceVariant)
                    ) {
                        // Whatever renderCover returns fills the framed and clipped box.
                        renderCover(progress.coverArtId, Modifier.fillMaxSize())
                    }
                    // The text column takes all width left after the cover, so long titles are cut
                    // off with an ellipsis instead of pushing the actions out.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The title has weight 1f, so the Pause and Stop actions after it
                            // always keep their natural width.
                            Text(progress.title, style = Typography.title, color = colors.textPrimary,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                                modifier = Modifier.weight(1f))
                            // A finished batch has no Pause, Resume or Stop actions.
                            if (!progress.isFinished) {
                                // The same action flips between Resume and Pause from isPaused.
                                // Both labels call onTogglePause.
                                TextAction(if (isPaused) "Resume" else "Pause", onTogglePause)
                                TextAction("Stop") { stopConfirm = true }
                            }
                        }
                        // The failure count is added only when it is above zero. For example, 7 of
                        // 12 with 2 failed reads "7 of 12 tracks · 2 failed".
                        Text(
                            "${progress.done} of ${progress.total} tracks" +
                                if (progress.failed > 0) " · ${progress.failed} failed" else "",
                            style = Typography.caption,
                            color = colors.textSecondary
                        )
                        // Progress bar
                        Box(Modifier.fillMaxWidth().height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(colors.surfaceVariant)) {
                            // The fill width is the fraction clamped to 0..1. A fraction of 1.3
                            // draws a full bar, a negative one draws none, and 0.5 fills half the
                            // track.
                            Box(Modifier.fillMaxWidth(progress.fraction.toFloat().coerceIn(0f, 1f)).height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(colors.progressFill))
                        }

                        // Currently downloading
                        if (!progress.isFinished) {
                            // This line shows only while the batch is unfinished and a current
                            // title exists.
                            progress.currentTitle?.let { current ->
                                Text(
                                    "Downloading: $current",
                                    color = colors.textTertiary,
                                    style = Typography.caption,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }

                        // Unlike the current-title line, this failure line does not check
                        // isFinished, so it stays visible after the batch ends.
                        progress.lastTitle?.let { "Couldn't download $it" }?.let { msg ->
                            Text(msg, color = failedColor, style = Typography.caption)
                        }

                        // Toggle for the per-track list
                        if (progress.items.isNotEmpty()) {
                            // The whole row of label and chevron is the press target for the
                            // toggle.
                            Row(
                                modifier = Modifier
                                    .onPress { showAllLog = !showAllLog },
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The label and the chevron both switch on showAllLog, so they
                                // always agree.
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
                            // The list shows every item with no height cap, unlike Up next. A long
                            // batch makes the outer column longer instead.
                            if (showAllLog) {
                                Column(
                                    modifier = Modifier.padding(top = 2.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // There is one BatchTrackRow for each entry in progress.items,
                                    // in list order.
                                    progress.items.forEach { status -> BatchTrackRow(status) }
                                }
                            }
                        }
                    }
                }

                // Up next
                if (upNext.isNotEmpty()) {
                    // This section is left out entirely when upNext is empty, heading included.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Spacing.small)
                    ) {
                        // The heading sits outside the capped inner column, so it does not scroll
                        // with the items.
                        Text("Up next", color = colors.textTertiary, style = Typography.caption)
                        // Own scroll container, capped in height.
                        Column(
                            modifier = Modifier
                                .heightIn(max = maxListHeight)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(Spacing.small)
                        ) {
                            // Each row's remove action hands only the item id to onItemClick.
                            upNext.forEach { item ->
                                UpNextRow(
                                    download = item,
                                    artwork = renderCover,
                                    onRemove = { onItemClick(item.id) }
                                )
                            }
                        }
                    }
                }

                // History
                if (history.isNotEmpty()) {
                    // This is the same history handling as the no-progress branch. Here it is
                    // guarded by isNotEmpty because this branch can be reached with empty history.
                    HistorySection(history, activeLabels, renderCover, onClearHistory, onRetry) { entry ->
                        activeLabels = updateSelection(selectedIds, onSelectionChange, activeLabels, entry)
                    }
                }
            }
        }

        // This is drawn after the Column inside the Box, so it sits over the content and is bound
        // to the same scrollState.
        ScrollableContainer(scrollState)

        // The dialog closes on both confirm and dismiss. On confirm, the flag is cleared before
        // onStop runs.
        if (stopConfirm) {
            // The message is text only. What actually happens to queued and finished tracks
            // depends on onStop.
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
    // If the clicked entry's id is already selected, the selection is cleared with an empty list
    // and the active labels become null. A second click on the same entry therefore undoes the
    // first.
    if (selectedIds.contains(entry.id)) { onSelectionChange(emptyList(), ""); return null }
    // Otherwise that entry's tracks become the selection. The label argument is always an empty
    // string here.
    onSelectionChange(entry.tracks, "")
    // On a new selection the existing labels are returned unchanged, so only a deselect alters
    // activeLabels.
    return activeLabels
}

/** One entry of the download history list, with a retry action for retryable items. */
@Composable
private fun HistoryRow(
    item: DownloadHistory.Entry,
    errorLabel: String?,
    artwork: @Composable (String?, Modifier) -> Unit,
    now: Long,
    onRetry: () -> Unit,
) {
    // Colours come from the theme, and the status colours come from the file-level constants.
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.medium))
            .background(colors.surface)
            .padding(Dimens.cardPadding()),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        // The cover box is 44 dp. Its surfaceVariant background shows when artwork draws nothing
        // for the cover id.
        Box(
            modifier = Modifier
                .size(44.dp)
                .coverArtFrame()
                .clip(RoundedCornerShape(AppShapes.small))
                .background(colors.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            artwork(item.coverArtId, Modifier.fillMaxSize())
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The title is cut to one line, so rows keep a steady height in the list.
            Text(
                text = item.title,
                style = Typography.titleMedium,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Status line: a fixed Download marker, a dot separator, then the entry's status text.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowCircleDown,
                    contentDescription = null,
                    modifier = Modifier.size(11.dp),
                    tint = colors.primary,
                )
                Text(
                    text = "Download",
                    style = Typography.bodySmall,
                    color = colors.primary,
                )
                Text(
                    text = "·",
                    style = Typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
                // Only the colour depends on status. The wording comes from item.statusText.
                Text(
                    text = item.statusText,
                    style = Typography.bodySmall,
                    color = when (item.status) {
                        DownloadStatus.COMPLETED -> completedColor
                        DownloadStatus.FAILED -> failedColor
                        DownloadStatus.CANCELED -> colors.onSurfaceVariant
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The entry's own error detail is shown in the failure colour, and only when it is
            // non-null.
            item.errorDetail?.let { errorDetail ->
                Text(
                    text = errorDetail,
                    style = Typography.bodySmall,
                    color = failedColor,
                )
            }
            // The timestamp is formatted against the now value the caller passes in, not against a
            // clock read here.
            Text(
                text = DownloadDateFormatter.format(item.updatedAt, now),
                style = Typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
            // The label supplied by the caller uses the theme's error colour, which keeps it apart
            // from the entry's own errorDetail line.
            if (errorLabel != null) {
                Text(
                    text = errorLabel,
                    style = Typography.bodySmall,
                    color = colors.error,
                )
            }
        }

        // The retry icon appears only for entries with isFailed. Pressing it calls onRetry, and
        // the contentDescription names the title for screen readers.
        if (item.isFailed) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Retry ${item.title}",
                modifier = Modifier.size(16.dp).onPress(onRetry),
                tint = colors.error,
            )
        }
    }
}

/** The colour of the bar beside the history row that carries a label. */
@Composable
internal fun railColor(): Color = AppTheme.colors.accent

/**
 * A history row that selects its batch's songs: a press on it calls [onClick]; while it carries
 * an [errorLabel], a [rail] bar runs down its left edge. Failed rows offer [onRetry].
 */
@Composable
internal fun SelectionItem(
    item: DownloadHistory.Entry,
    errorLabel: String?,
    artwork: @Composable (String?, Modifier) -> Unit,
    rail: Color,
    onRetry: () -> Unit,
    onClick: () -> Unit,
) {
    // IntrinsicSize.Min sets the row height to its content, so the rail's fillMaxHeight spans
    // exactly the height of the history row.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).onPress(onClick),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The rail keeps its 3 dp width even when transparent, so rows with and without a label
        // line up.
        Box(
            Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp))
                .background(if (errorLabel != null) rail else Color.Transparent),
        )
        Box(Modifier.weight(1f)) {
            // The current time is read on each recomposition and passed down as now for the
            // timestamp text.
            HistoryRow(item, errorLabel, artwork, System.currentTimeMillis(), onRetry)
        }
    }
}

// Composables that draw a statistic tile with an icon and two lines of text,
// and a text action button.
    // ── Stat card ───────────────────────────────────────
    @Composable
    private fun Stat(
        vector: ImageVector,
        value: String,
        label: String,
        modifier: Modifier = Modifier,
    ) {
        // The tile draws on the background colour, so it stands apart from the surface-coloured
        // cards.
        val colors = AppTheme.colors
        // Padding is vertical only. The caller's modifier, such as the weight from the speed row,
        // sets the width.
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(AppShapes.cardRadius()))
                .background(colors.background)
                .padding(vertical = Dimens.verticalPadding()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, and the label text below carries the meaning.
            Icon(
                imageVector = vector,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.accent,
            )
            // The value line uses the headline style so it stands out above the smaller label.
            Text(
                text = value,
                color = colors.valueColor(),
                style = Typography.headline(),
            )
            Text(
                text = label,
                color = colors.labelColor,
                style = Typography.body,
            )
        }
    }

    /**
     * A flat text button with horizontal padding only, placed in the title row of the current
     * download card.
     */
    @Composable
    private fun TextAction(text: String, onClick: () -> Unit) {
        val colors = AppTheme.colors
        // onPress comes before padding, so the press area includes the horizontal padding around
        // the text.
        Box(
            modifier = Modifier
                .onPress(onClick)
                .padding(horizontal = Dimens.horizontalPadding()),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = text,
                color = colors.accent,
                style = Typography.body,
            )
        }
    }
