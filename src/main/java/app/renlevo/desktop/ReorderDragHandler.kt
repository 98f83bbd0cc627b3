/*
 * Pointer handler for the row at index. It records drag state in MutableStates shared with the
 * composable that draws the drag. On release it turns the summed vertical offset into a move,
 * using targetIndex.value as the distance of one slot. draggedIndex and dragOffset reset to null
 * and 0 on both end and cancel.
 */
package app.renlevo.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

/**
 * Handles pointer-drag reordering: the vertical drag distance is tracked and,
 * on release, turned into a move by a whole number of item slots.
 */
class ReorderDragHandler(
    private val index: Int,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Float>,
    private val items: List<AppView>,
    private val onMove: (Int, Int) -> Unit,
    private val targetIndex: MutableState<Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { _ ->
                draggedIndex.value = index
                dragOffset.value = 0f
            },
            onDragEnd = {
                // Snap to the nearest fixed target slot
                val tIdx = targetIndex.value
                if (tIdx > 0) {
                    // The tIdx > 0 check above prevents division by zero. Example: an offset of
                    // 130 with a tIdx of 50 gives 2.6, which rounds to 3, so row 1 targets row 4.
                    // A negative offset moves the row upward.
                    val rawStep = dragOffset.value / tIdx
                    val nearestStep = rawStep.roundToInt()
                    // Clamping keeps the target inside items. onMove is called only if the row
                    // actually changes position.
                    val newTarget = (index + nearestStep).coerceIn(0, items.size - 1)
                    if (newTarget != index) onMove(index, newTarget)
                }
                draggedIndex.value = null
                dragOffset.value = 0f
            },
            onDragCancel = {
                draggedIndex.value = null
                dragOffset.value = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragOffset.value += dragAmount.y
            }
        )
    }
}
