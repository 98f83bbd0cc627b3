/*
 * Turns a key-down event and its Ctrl, Shift and Alt state into at most one callback on a
 * ShortcutCallbacks, returning true when a handler ran so the caller can tell consumed keys from
 * unhandled ones. handleKeyEvent only reads those fields from a Compose KeyEvent, while
 * handleShortcut works on plain values. Checks run in a fixed order: F11 and Alt+Left without
 * Ctrl, then Ctrl+Alt digits, then Ctrl+Shift keys, then plain Ctrl keys.
 */
package app.renlevo.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Maps raw keyboard shortcuts to player callbacks. */
internal fun handleKeyEvent(event: KeyEvent, callbacks: ShortcutCallbacks): Boolean =
    handleShortcut(
        isKeyDown = event.type == KeyEventType.KeyDown,
        key = event.key,
        ctrl = event.isCtrlPressed,
        shift = event.isShiftPressed,
        alt = event.isAltPressed,
        callbacks = callbacks
    )

internal fun handleShortcut(
    isKeyDown: Boolean,
    key: Key,
    ctrl: Boolean,
    shift: Boolean,
    alt: Boolean,
    callbacks: ShortcutCallbacks
): Boolean {
    // Returns false when the optional callback is null, leaving that shortcut unconsumed.
    fun runAction(action: (() -> Unit)?): Boolean {
        action ?: return false
        action()
        return true
    }

    // Only key-down events act; key-up always returns false.
    if (!isKeyDown) return false

    // Alt is not checked here, so Alt+F11 also toggles fullscreen.
    if (key == Key.F11 && !ctrl && !shift) {
        return runAction(callbacks.onToggleFullscreen)
    }
    if (key == Key.DirectionLeft && alt && !ctrl && !shift) {
        return runAction(callbacks.onNavigateBack)
    }

    if (!ctrl) return false

    // Ctrl+Alt+0 to 5 passes the digit to onRate, e.g. Ctrl+Alt+3 gives 3; with onRate null it
    // returns false rather than trying other Ctrl keys.
    if (alt && !shift) {
        val rating = when (key) {
            Key.Zero -> 0
            Key.One -> 1
            Key.Two -> 2
            Key.Three -> 3
            Key.Four -> 4
            Key.Five -> 5
            else -> null
        }
        if (rating != null) {
            return callbacks.onRate?.let {
                it(rating)
                true
            } ?: false
        }
    }

    // Other Ctrl+Alt combinations, and every Ctrl+Alt+Shift one, are never handled.
    if (alt) return false

    // Ctrl+Shift keys never reach the plain Ctrl table, so Ctrl+Shift+R cycles repeat instead of
    // calling onCtrlR.
    if (shift) {
        return when (key) {
            Key.S -> {
                callbacks.onToggleShuffle()
                true
            }
            Key.R -> {
                callbacks.onCycleRepeat()
                true
            }
            Key.M -> runAction(callbacks.onCtrlShiftM)
            Key.A -> runAction(callbacks.onCtrlShiftA)
            Key.Equals, Key.Plus -> runAction(callbacks.onZoomIn)
            else -> false
        }
    }

    return when (key) {
        Key.P -> {
            callbacks.onPlayPause()
            true
        }
        Key.DirectionRight -> {
            callbacks.onNext()
            true
        }
        Key.DirectionLeft -> {
            callbacks.onPrevious()
            true
        }
        Key.Period -> runAction(callbacks.onCtrlPeriod)
        Key.R -> runAction(callbacks.onCtrlR)
        Key.Comma -> {
            // Falls back to the settings screen when no dedicated handler is set
            callbacks.onOpenSettings?.invoke() ?: callbacks.onNavigate(Acknowledgement.SETTINGS)
            true
        }
        Key.F -> {
            callbacks.onNavigate(Acknowledgement.SEARCH)
            true
        }
        Key.L -> runAction(callbacks.onCtrlL)
        Key.K -> runAction(callbacks.onCtrlK)
        Key.W -> runAction(callbacks.onCloseWindow)
        Key.Q -> runAction(callbacks.onQuit)
        // Ctrl+1 to 5 open sections, while Ctrl+0 below resets zoom instead.
        Key.One -> {
            callbacks.onNavigate(Acknowledgement.HOME)
            true
        }
        Key.Two -> {
            callbacks.onNavigate(Acknowledgement.ARTISTS)
            true
        }
        Key.Three -> {
            callbacks.onNavigate(Acknowledgement.ALBUMS)
            true
        }
        Key.Four -> {
            callbacks.onNavigate(Acknowledgement.SONGS)
            true
        }
        Key.Five -> {
            callbacks.onNavigate(Acknowledgement.FAVORITES)
            true
        }
        Key.LeftBracket -> runAction(callbacks.onNavigateBack)
        Key.Equals, Key.Plus -> runAction(callbacks.onZoomIn)
        Key.Minus -> runAction(callbacks.onZoomOut)
        Key.Zero -> runAction(callbacks.onZoomReset)
        else -> false
    }
}
