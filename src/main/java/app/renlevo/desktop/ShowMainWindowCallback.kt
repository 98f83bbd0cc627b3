/*
 * Turns a call to showMainWindow into a no-argument callback. The visible value is captured once
 * at construction, but the flags and counter are live mutable state shared with the caller.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/** Calls `showMainWindow` with the captured window state and flags. */
private class ShowMainWindowCallback(
    private val windowState: WindowState,
    private val visible: Boolean,
    private val flagA: MutableState<Boolean>,
    private val flagB: MutableState<Boolean>,
    private val counter: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = showMainWindow(windowState, visible, flagA, flagB, counter)
}
