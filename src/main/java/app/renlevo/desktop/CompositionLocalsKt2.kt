package app.renlevo.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/** Keys currently held down; empty by default. */
val PressedKeysLocal: ProvidableCompositionLocal<Set<String>> = staticCompositionLocalOf<Set<String>> { emptySet() }

/** The current [ConnectionSelection]; null when none is provided. */
val ContextLocal: ProvidableCompositionLocal<ConnectionSelection?> = compositionLocalOf<ConnectionSelection?> { null }

/** Key names reported as active; empty by default. */
val ActiveKeysLocal: ProvidableCompositionLocal<Set<String>> = staticCompositionLocalOf<Set<String>> { emptySet() }

/**
 * Consumes primary-button presses and releases over this area on the initial pass, before
 * its children can see them. Events without a button count as primary. Other buttons,
 * moves and scrolls pass through untouched.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.consumePrimaryClicks(): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        // Loops until the pointerInput coroutine is cancelled. The Unit key means the handler is
        // never restarted on recomposition.
        while (true) {
            // The Initial pass reaches this modifier before its children see the event. Consuming
            // here leaves them only consumed changes.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val isPrimary =
                event.button == null || event.button == PointerButton.Primary
            if (
                isPrimary &&
                (event.type == PointerEventType.Press || event.type == PointerEventType.Release)
            ) {
                // Every change in the event is consumed, not just the first pointer.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
