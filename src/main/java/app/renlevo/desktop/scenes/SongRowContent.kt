/*
 * Draws one row of a lazy track list: a number or play marker, title, an artist and album line, a
 * star mark and duration, all wrapped in a context menu. The class holds the list data, the shared
 * ListViewState and the callbacks, and renderItem reads them by row index. Current track,
 * selection and hover decide the row background, and a click hands the track and its index to
 * onSelect. Showing the last row asks the caller for more rows through onReachEnd.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.Track
import app.renlevo.desktop.ThemeColors

/**
 * The four nullable callbacks go unchanged into trackContextMenuItems.
 */
private class SongRowContent(
    private val tracks: List<Track>,
    private val rowItems: List<TrackRowItem>,
    private val onReachEnd: () -> Unit,
    private val state: ListViewState,
    private val onSelect: (Track, Int) -> Unit,
    private val onRate: (Track) -> Unit,
    private val onRemove: (Track) -> Unit,
    private val onMove: ((Track, Int) -> Unit)?,
    private val onPlayNext: ((Track) -> Unit)?,
    private val onShare: ((Track) -> Unit)?,
    private val onDelete: ((Track) -> Unit)?,
    private val colors: ThemeColors,
) {
    /**
     * index must be valid for tracks, since tracks[index] is read without a check.
     */
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val track = tracks[index]
        // Reaching the last row asks for more rows.
        if (index == rowItems.lastIndex) {
            // Keyed on the row count, so onReachEnd runs once per list size. With 50 rows, row 49
            // fires it once; after growing to 100, row 99 becomes the last and fires again.
            LaunchedEffect(rowItems.size) { onReachEnd() }
        }
        val isSelected = track.id in state.selection.ids
        // Remembered per item, so hover survives recomposition; slot 0 is written by the pointer
        // loop below and read for the background.
        val hoverHolder = remember { mutableStateListOf(false, false, false) }
        // Locals copied from the fields so they can serve as keys for the remember below.
        val selection = rowItems
        val rowState = state
        val rowIndex = index
        val select = onSelect
        val rate = onRate
        val remove = onRemove
        val move = onMove
        val next = onPlayNext
        val share = onShare
        val delete = onDelete
        // The menu-building lambda is rebuilt only when one of these keys changes, so an unchanged
        // row keeps the same lambda across recompositions.
        val trackMenu = remember(
            selection, rowState, rowIndex, select,
            rate, remove, move, next, share, delete,
        ) {
            { trackContextMenuItems(selection, rowState, rowIndex, rate, remove, move, next, share, delete, select) }
        }
        // Right-clicking anywhere on the row opens the menu built from trackMenu.
        contextMenuArea(items = trackMenu) {
            val isCurrent = state.currentTrack?.id == track.id
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        when {
                            // The first match wins: the current track shows even if selected, and
                            // selection beats hover.
                            isCurrent -> colors.navigation.copy(alpha = 0.18f)
                            isSelected -> colors.navigation.copy(alpha = 0.28f)
                            hoverHolder[0] -> colors.searchBar
                            else -> colors.background
                        }
                    )
                    .pointerInput(track.id) {
                        // Runs until the pointerInput coroutine is cancelled; the track.id key
                        // restarts it when the row shows another track.
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                when (event.type) {
                                    PointerEventType.Enter -> hoverHolder[0] = true
                                    PointerEventType.Exit -> hoverHolder[0] = false
                                }
                            }
                        }
                    }
                    .clickable { onSelect(track, index) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // One-based row number, replaced by a play marker for the current track.
                Text(
                    text = if (isCurrent) "▶" else "${index + 1}",
                    color = if (isCurrent) colors.navigation else colors.inactiveText,
                    fontSize = 12.sp,
                    modifier = Modifier.width(28.dp),
                )

                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = track.title,
                        color = colors.onBackground,
                        fontWeight = FontWeight.Medium,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Null artist or album is dropped, so one value shows alone and two nulls give
                    // an empty line.
                    Text(
                        text = listOfNotNull(track.artist, track.album).joinToString(" — "),
                        color = colors.inactiveText,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                if (track.starred) {
                    Text("♡", color = colors.favorite, fontSize = 13.sp)
                }

                // No duration means no duration text at all.
                track.durationSeconds?.let { duration ->
                    Text(
                        text = formatDuration(duration),
                        color = colors.inactiveText,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
