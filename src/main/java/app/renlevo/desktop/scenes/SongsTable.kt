/*
 * Shows songs in a desktop table that can be sorted by column and supports multi-selection, and
 * provides a compact list/table toggle and a builder for the song context menu. SongsTable sorts
 * the incoming songs with SortState.applySort and draws a header whose clicks replace
 * state.sortState with SortState.next; that change makes the sorted list recompute. It then lists
 * the sorted rows in a LazyColumn, where each row index refers to the sorted order. Clicks pass
 * Shift and Ctrl/Cmd as extend/toggle flags to state.onRowClick, and a double click plays from
 * that row. Right-click builds entries with songContextMenuItems. ListViewState supplies the sort
 * order, scroll position and selected ids shared by header, rows and menus.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.onClick
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.SongColumn
import app.renlevo.android.model.SortState
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.android.model.MusicBrainzLinks

/**
 * Desktop Songs table:
 *   - Sortable column headers with a caret on the active column.
 *   - Right-click opens the shared context menu.
 */

// Fixed width of the duration column.
private val durationColumnWidth: Dp = 70.dp

/**
 * Two-option toggle between the list and the table layout of the songs view.
 */
@Composable
fun SongsViewSwitch(isTable: Boolean, onChange: (Boolean) -> Unit) {
    val c = AppTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(Shapes.containerCorner()))
            .background(c.surfaceAlt)
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each pair links a layout flag to a label; the label serves only as the icon's content
        // description, since no text is shown.
        listOf(false to "List", true to "Table").forEach { (table, label) ->
            val selected = table == isTable
            // Pressing the option that is already selected does nothing, so onChange fires only
            // when the layout actually changes.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.itemCorner()))
                    .background(if (selected) c.selected else Color.Transparent)
                    .onPress { if (!selected) onChange(table) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (table) {
                        Icons.Filled.TableChart
                    } else {
                        Icons.AutoMirrored.Filled.FormatListBulleted
                    },
                    contentDescription = label,
                    modifier = Modifier.size(15.dp),
                    tint = if (selected) c.onSelected else c.muted,
                )
            }
        }
    }
}

/**
 * Column width policy — the duration slot is fixed so the column lines up across MM:SS and
 * HH:MM:SS rows. The other columns weight-scale; title gets the most real estate.
 */
private fun widthFor(column: SongColumn): Float = when (column) {
    // These are relative weights among the weighted columns, not pixels: title gets 280 / (280 +
    // 200 + 220) = 40% of the width left after the fixed duration slot and the spacing.
    SongColumn.TITLE    -> 280f
    SongColumn.ARTIST   -> 200f
    SongColumn.ALBUM    -> 220f
    // Both call sites check for DURATION first and use the fixed width, so this zero is never
    // passed to weight.
    SongColumn.DURATION -> 0f
}

/** Formats seconds as `m:ss` or `h:mm:ss`; empty for null or non-positive values. */
fun formatDuration(seconds: Int?): String {
    // An unknown, zero or negative duration gives an empty string, so the cell stays blank rather
    // than showing 0:00.
    if (seconds == null || seconds <= 0) return ""
    // Example: 3725 seconds gives h = 1, m = 125 / 60 = 2, s = 5, so "1:02:05"; 185 seconds gives
    // h = 0, so "3:05".
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // Hours are added only when non-zero, and in the short form minutes are not zero-padded.
    return if (h > 0) {
        "%d:%02d:%02d".format(h, m, s)
    } else {
        "%d:%02d".format(m, s)
    }
}

/**
 * Renders the songs in the desktop's table layout.
 */
@Composable
fun SongsTable(
    songs: List<Track>,
    state: ListViewState,
    onPlay: (List<Track>, Int) -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    onPlayNext: ((List<Track>) -> Unit)? = null,
    onAddToQueue: ((List<Track>) -> Unit)? = null,
    onAddToPlaylist: ((List<Track>, String) -> Unit)? = null,
    onShowAlbum: ((Track) -> Unit)? = null,
    onShowArtist: ((Track) -> Unit)? = null,
    onShowMusicBrainz: ((url: String) -> Unit)? = null,
    onRate: ((List<Track>, Int) -> Unit)? = null,
) {
    val c = AppTheme.colors
    val sortState = state.sortState
    // Keyed on both the song list and the sort state, so the sort runs again only when one of them
    // changes, not on every recomposition.
    val sortedSongs = remember(songs, sortState) { SortState.applySort(sortState, songs) }

    Column(
        modifier = modifier,
    ) {
        // Header row with the sortable column labels.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .padding(horizontal = Spacing.rowPadding()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.rowSpacing()),
        ) {
            // The header walks SongColumn.entries in the same order and with the same width rules
            // as the rows, which keeps the labels aligned over their cells.
            SongColumn.entries.forEach { column ->
                val isActive = sortState?.column == column
                Row(
                    modifier = (if (column == SongColumn.DURATION) {
                        Modifier.width(durationColumnWidth)
                    } else {
                        Modifier.weight(widthFor(column))
                    }).onPress {
                        // Reads state.sortState at click time instead of the captured sortState,
                        // so each click moves on from the current order.
                        state.sortState = SortState.next(state.sortState, column)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = column.label,
                        modifier = Modifier.weight(1f, fill = false),
                        color = if (isActive) c.text else c.muted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = Typography.header(),
                    )
                    // isActive can be true only when sortState is non-null, because a null
                    // sortState's column never equals a column, which is what the `!!` below
                    // relies on.
                    if (isActive) {
                        Icon(
                            imageVector = if (sortState!!.ascending) {
                                Icons.Filled.KeyboardArrowUp
                            } else {
                                Icons.Filled.KeyboardArrowDown
                            },
                            contentDescription = if (sortState.ascending) "Sorted ascending" else "Sorted descending",
                            modifier = Modifier.size(14.dp),
                            tint = c.muted,
                        )
                    }
                }
            }
        }

        // 1dp divider under the header.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.outline.copy(alpha = 0.25f)))

        // weight(1f) gives the list all the height left under the header and divider; the list
        // state comes from state, so the scroll position outlives this composable.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = state.listState,
            contentPadding = PaddingValues(bottom = Spacing.bottomPadding),
        ) {
            // Rows come from sortedSongs, so the index given to onPlay and onRowClick is a
            // position in the sorted list, not in songs.
            itemsIndexed(sortedSongs) { index, song ->
                // Reaching the last row asks for the next page, once per page size.
                if (index == sortedSongs.lastIndex) LaunchedEffect(sortedSongs.size) { onLoadMore() }
                // Selection is checked by id rather than by index, so a row stays selected after
                // the order changes.
                val isSelected = song.id in state.selection.ids
                // Odd rows (1, 3, 5…) get the tinted stripe.
                val isStriped = index % 2 == 1
                val rowIndex = index

                // Right-click opens the menu for the selection when the row is part of it, otherwise
                // for the row alone.
                contextMenuArea(
                    items = {
                        songContextMenuItems(
                            songs = if (isSelected) sortedSongs.filter { it.id in state.selection.ids } else listOf(song),
                            onPlay = { selection -> onPlay(selection, 0) },
                            onPlayNext = onPlayNext,
                            onQueue = onAddToQueue,
                            onAddToPlaylist = onAddToPlaylist,
                            onShowAlbum = onShowAlbum,
                            onShowArtist = onShowArtist,
                            onShowMusicBrainz = onShowMusicBrainz,
                            onRate = onRate,
                        )
                    },
                ) {
                // Background precedence: selection wins over the stripe, and other rows are
                // transparent so the canvas shows through.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            when {
                                isSelected -> c.selected
                                isStriped -> c.surfaceAlt.copy(alpha = 0.32f)
                                else -> c.canvas.copy(alpha = 0f)
                            }
                        )
                        .onPrimaryClick(onDoubleClick = { onPlay(sortedSongs, rowIndex) }) { extend, toggle ->
                            state.onRowClick(rowIndex, sortedSongs, extend, toggle)
                        }
                        .padding(horizontal = Spacing.rowPadding(), vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.rowSpacing()),
                ) {
                    // One cell per column; weighted cells also get 6dp of start padding inside
                    // their slot, while the duration cell uses the fixed width with none.
                    SongColumn.entries.forEach { column ->
                        TableCell(
                            text = song.columnValue(column),
                            color = c.text,
                            modifier = if (column == SongColumn.DURATION) {
                                Modifier.width(durationColumnWidth)
                            } else {
                                Modifier.weight(widthFor(column)).padding(start = 6.dp)
                            },
                        )
                    }
                }
                }
            }
        }
    }
}

/** A cell's text for [column]. */
private fun Track.columnValue(column: SongColumn): String = when (column) {
    // Title is used directly, while a missing artist or album shows as an empty cell.
    SongColumn.TITLE -> title
    SongColumn.ARTIST -> artist.orEmpty()
    SongColumn.ALBUM -> album.orEmpty()
    SongColumn.DURATION -> formatDuration(duration)
}

/**
 * A primary click on a table row reporting whether Shift ([onClick]'s extend) or Ctrl/Cmd
 * (toggle) was held; a double click without either runs [onDoubleClick].
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.onPrimaryClick(onDoubleClick: () -> Unit, onClick: (extend: Boolean, toggle: Boolean) -> Unit): Modifier =
    onClick(keyboardModifiers = { isShiftPressed && (isCtrlPressed || isMetaPressed) }, onClick = { onClick(true, true) })
        .onClick(keyboardModifiers = { isShiftPressed && !isCtrlPressed && !isMetaPressed }, onClick = { onClick(true, false) })
        .onClick(keyboardModifiers = { !isShiftPressed && (isCtrlPressed || isMetaPressed) }, onClick = { onClick(false, true) })
        .onClick(
            keyboardModifiers = { !isShiftPressed && !isCtrlPressed && !isMetaPressed },
            onDoubleClick = onDoubleClick,
            onClick = { onClick(false, false) },
        )

/**
 * One single-line cell that ends with an ellipsis when its text does not fit the width the
 * caller's modifier gives it.
 */
@Composable
private fun TableCell(text: String, color: Color, modifier: Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = Typography.body,
    )
}

/** Context-menu entries for the given songs; empty when there are no songs. */
fun songContextMenuItems(
    songs: List<Track>,
    onPlay: (List<Track>) -> Unit,
    onPlayNext: ((List<Track>) -> Unit)?,
    onQueue: ((List<Track>) -> Unit)?,
    onAddToPlaylist: ((List<Track>, String) -> Unit)?,
    onShowAlbum: ((Track) -> Unit)?,
    onShowArtist: ((Track) -> Unit)?,
    onShowMusicBrainz: ((String) -> Unit)?,
    onRate: ((List<Track>, Int) -> Unit)?,
): List<MenuItem> {
    // Returning the empty list when there are no songs means the caller has no entries to show.
    val items = mutableListOf<MenuItem>()
    if (songs.isEmpty()) return items

    // Play is always the first entry; the other entries appear only when their callback is
    // supplied.
    items += MenuItem.ToggleItem(label = "Play") { onPlay(songs) }
    items += MenuItem.Divider
    if (onPlayNext != null) items += MenuItem.ToggleItem(label = "Play Next") { onPlayNext(songs) }
    if (onQueue != null) items += MenuItem.ToggleItem(label = "Add to Queue") { onQueue(songs) }
    items += MenuItem.Divider

    if (onAddToPlaylist != null) {
        // The default playlist name is the track title for one song, otherwise a count such as "3
        // songs".
        val name = if (songs.size == 1) songs[0].title else "${songs.size} songs"
        items += MenuItem.ToggleItem(label = "Add to Playlist") {
            onAddToPlaylist(songs, name)
        }
    }

    // Rating.
    if (onRate != null) {
        // Whatever value the rating submenu reports is applied to every song in the list at once.
        items += MenuItem.SubmenuItem(
            label = "Rate",
            subItems = buildRatingItems { value -> onRate(songs, value) },
        )
    }

    // Navigation — only for single selection.
    val single = songs.singleOrNull()
    // singleOrNull is null for two or more songs, so album, artist and MusicBrainz navigation
    // appear only for a single song.
    if (single != null) {
        items += MenuItem.Divider
        // Each navigation entry also needs its id on the track, so a song with no album id gets no
        // Show Album entry.
        if (onShowAlbum != null && single.albumId != null) {
            items += MenuItem.ToggleItem("Show Album") { onShowAlbum(single) }
        }
        if (onShowArtist != null && single.artistId != null) {
            items += MenuItem.ToggleItem("Show Artist") { onShowArtist(single) }
        }
        if (onShowMusicBrainz != null) {
            // urlFor may return null, for example when there is nothing to link to; the ?.let then
            // adds no entry.
            MusicBrainzLinks.urlFor(
                entity = MusicBrainzLinks.RECORDING,
                mbid = single.musicBrainzId,
            )?.let { url -> items += MenuItem.ToggleItem("Show on MusicBrainz") { onShowMusicBrainz(url) } }
        }
    }

    // The list keeps the order in which entries were added, which is the order the menu shows.
    return items
}
