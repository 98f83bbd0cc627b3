/*
 * Wraps showMainWindow in a no-argument function object. The visible value is frozen at
 * construction, whereas the two flags and counter are mutable state that others may also change.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/** Calls `showMainWindow` with the captured window state and flags. */
private class ShowMainWindowHandler(
    private val windowState: WindowState,
    private val visible: Boolean,
    private val flagA: MutableState<Boolean>,
    private val flagB: MutableState<Boolean>,
    private val counter: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = showMainWindow(windowState, visible, flagA, flagB, counter)
}
