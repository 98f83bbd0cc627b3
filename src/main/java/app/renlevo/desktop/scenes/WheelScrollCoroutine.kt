/*
 * Watches mouse-wheel events, asks bands.scrollHandler to classify each one, and passes scaled
 * deltas to bands.onScrollDelta. It loops until its coroutine is cancelled and consumes every
 * wheel event not classed as PAGE.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import app.renlevo.android.model.ScrollHandler

private suspend fun AwaitPointerEventScope.runWithScope(bands: EqualizerBands) {
    while (true) {
        // The Initial pass sees each event before child handlers do.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        val coordinates = bands.coordinates
        // A null coordinates or bounds, as before layout, leaves containsCursor false.
        val local = coordinates?.localToWindow(change.position)
        val containsCursor = local != null &&
            bands.bounds?.contains(local) == true
        // Event time in seconds.
        val eventTime = System.nanoTime() / 1_000_000_000.0
        val result = bands.scrollHandler.onInput(
            ScrollHandler.InputSource.WHEEL,
            containsCursor,
            bands.isReversed(),
            eventTime,
        )
        // Page scrolls are left unconsumed for the surrounding list.
        if (result == ScrollHandler.ScrollResult.PAGE) continue
        // A wheel y of 1.0 becomes -10.0.
        val delta = -change.scrollDelta.y.toDouble() * 10.0
        if (result == ScrollHandler.ScrollResult.SCROLLED && delta != 0.0) {
            bands.onScrollDelta(delta)
        }
        // This also runs when the result is neither SCROLLED nor PAGE, or the delta is zero.
        event.changes.forEach { it.consume() }
    }
}
