/*
 * Renders one track as a table row whose background, colors and cells depend on whether it is the
 * current track and on its index. It wires pointer input to selection and playback. A press writes
 * the Ctrl, Meta and Shift states into the shared modifierKeys array, and the selection-extending
 * callback later reads those same slots, so both must use the same slot order. Selection lives in
 * the shared ListViewState, which each row reads and replaces.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SongColumn
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackSelection
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.rowActions

/** One song row; a press records the Ctrl/Meta/Shift state that the selection update then reads. */
internal class SongRow(
    private val isCurrent: Boolean,
    private val colors: ThemeColors,
    private val index: Int,
    private val modifierKeys: BooleanArray,
    private val state: ListViewState,
    private val tracks: List<Track>,
    private val track: Track,
    private val onPlay: (List<Track>, Int) -> Unit,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun composeRow() {
        // The current row uses the selected background. Other rows alternate: odd indices get a
        // faint tint of the text color and even ones stay transparent, so index 3 is tinted and
        // index 4 is not.
        val bg = Modifier
            .fillMaxWidth()
            .height(24.dp)
            .background(
                if (isCurrent) colors.selectedBackground
                else (if (index % 2 == 1) colors.text.copy(alpha = 0.03f) else Color.Transparent),
            )
        // Slot 0 holds Ctrl, slot 1 Meta and slot 2 Shift; this array is how key state reaches
        // onExtendSelection.
        val tracker = bg.onPointerEvent(PointerEventType.Press) { event ->
            val keys = event.keyboardModifiers
            modifierKeys[0] = keys.isCtrlPressed
            modifierKeys[1] = keys.isMetaPressed
            modifierKeys[2] = keys.isShiftPressed
        }
        // Ctrl and Meta act as the same toggle, so either one sets ctrl for TrackSelection.extend.
        val onExtendSelection = {
            state.selection = TrackSelection.extend(
                state.selection, tracks, index,
                ctrl = modifierKeys[0] || modifierKeys[1],
                shift = modifierKeys[2],
            )
        }
        // Replaces any multi-selection with this single track and records index as lastClicked. It
        // then plays the whole list starting at this row.
        val onSelectAndPlay = {
            state.selection = TrackSelection.Selection(setOf(track.id), lastClicked = index)
            onPlay(tracks, index)
        }
        // Padding comes after the actions in the chain, so the padded edge stays inside the
        // interactive area.
        val interactive = rowActions(tracker, onExtendSelection, onSelectAndPlay)
            .padding(horizontal = Spacing.rowPadding(), vertical = 0.dp)
        Row(modifier = interactive, horizontalArrangement = Arrangement.spacedBy(Spacing.cellGap()), verticalAlignment = Alignment.CenterVertically) {
            val cellColor = if (isCurrent) colors.selectedText else colors.text
            val numColor = if (isCurrent) colors.selectedText else colors.muted
            tableCellContent(track.title, cellColor, Modifier.weight(columnWidth(SongColumn.TITLE)))
            tableCellContent(track.artist ?: "", cellColor, Modifier.weight(columnWidth(SongColumn.ARTIST)))
            tableCellContent(track.album ?: "", cellColor, Modifier.weight(columnWidth(SongColumn.ALBUM)))
            // The duration column has a fixed width and a monospace font, so digits line up from
            // row to row.
            Text(
                formatDuration(track.duration),
                modifier = Modifier.width(getDurationColumnWidth()),
                style = Typography.tableText().copy(fontFamily = FontFamily.Monospace),
                color = numColor,
                maxLines = 1,
            )
        }
    }
}
