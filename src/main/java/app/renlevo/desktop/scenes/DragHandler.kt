/*
 * Turns a vertical drag on one track row into a reorder request. detectDragGestures drives the
 * callbacks: start records which row is dragged and zeroes the shared offset, each drag event adds
 * its vertical delta, and release converts the offset to whole rows and reports the move through
 * onMove. Release and cancel both clear the shared drag state afterwards.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import app.renlevo.android.model.Track

import kotlin.math.roundToInt

/** Lets a track row be dragged vertically; on release it moves by whole row heights. */
internal class DragHandler(
    private val index: Int,
    private val dragIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Float>,
    private val tracks: List<Track>,
    private val onMove: (Int, Int) -> Unit,
    private val rowHeight: MutableState<Int>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset -> startDrag(index, dragIndex, dragOffset, offset) },
            onDragEnd = { finishDrag(index, tracks, onMove, rowHeight, dragOffset, dragIndex) },
            onDragCancel = { cancelDrag(dragIndex, dragOffset) },
            onDrag = { change, drag -> updateDrag(dragOffset, change, drag) },
        )
    }

    private fun startDrag(
        index: Int,
        dragIndex: MutableState<Int?>,
        dragOffset: MutableState<Float>,
        offset: Offset,
    ) {
        dragIndex.value = index
        dragOffset.value = 0f
    }

    private fun finishDrag(
        index: Int,
        list: List<Track>,
        onMove: (Int, Int) -> Unit,
        rowHeight: MutableState<Int>,
        dragOffset: MutableState<Float>,
        dragIndex: MutableState<Int?>,
    ) {
        val rowHeightPx = rowHeight.value
        // A row height of zero means none has been measured yet, so no move is reported and the
        // drag only resets.
        if (rowHeightPx > 0) {
            val offset = dragOffset.value
            // Rounds to the nearest row: with 60px rows, an offset of -100 gives -1.67, so -2
            // rows.
            val slotShift = (offset / rowHeightPx).roundToInt()
            // Clamping makes a drag past either end land on the first or last track.
            val target = (index + slotShift).coerceIn(0, list.size - 1)
            if (target != index) onMove(index, target)
        }
        dragIndex.value = null
        dragOffset.value = 0f
    }

    private fun cancelDrag(
        dragIndex: MutableState<Int?>,
        dragOffset: MutableState<Float>,
    ) {
        dragIndex.value = null
        dragOffset.value = 0f
    }

    private fun updateDrag(
        dragOffset: MutableState<Float>,
        change: PointerInputChange,
        drag: Offset,
    ) {
        // Consuming the change keeps other handlers from acting on this pointer movement.
        change.consume()
        // Only the y component accumulates, so horizontal motion is ignored.
        dragOffset.value = dragOffset.value + drag.y
    }
}
