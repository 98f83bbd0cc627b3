package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import app.renlevo.android.model.AxisGesture

/**
 * Follows one pointer from its first press and reports each drag delta, measured in units of
 * [pixelsPerUnit], to [onDelta]. Stops when the pointer is released or consumed, or once the gesture
 * locks to the vertical axis.
 */
private suspend fun AwaitPointerEventScope.runWithScope(
    gestureSlop: Float,
    pixelsPerUnit: Double,
    onDelta: (Float) -> Unit,
) {
    // requireUnconsumed = false so a press that a child has already consumed still starts the gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    val gesture = AxisGesture(gestureSlop, 3.0)
    while (true) {
        val event = awaitPointerEvent()
        // Ends the gesture if the pressed pointer is missing from this event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed || change.isConsumed) return
        // Offsets are measured from the press position, not from the previous event. For example,
        // with pixelsPerUnit 2.0, a pointer 10 px right of the press gives deltaX 5.0.
        val deltaX = (change.position.x - down.position.x) / pixelsPerUnit
        val deltaY = (change.position.y - down.position.y) / pixelsPerUnit
        val d = gesture.gestureDelta(deltaX, deltaY)
        // Returns before consume(), so the change that locks the gesture vertical stays
        // unconsumed.
        if (gesture.orientation == AxisGesture.Orientation2.VERTICAL) return
        if (d != null) {
            onDelta(d)
            change.consume()
        }
    }
}
