/*
 * Packages a call to showMainWindow as a no-argument function object. The visible value is fixed
 * when the object is built, while both flags and the counter stay shared mutable state.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/** Calls `showMainWindow` with the captured window state and flags. */
private class ShowMainWindowAction(
    private val windowState: WindowState,
    private val visible: Boolean,
    private val flagA: MutableState<Boolean>,
    private val flagB: MutableState<Boolean>,
    private val counter: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = showMainWindow(windowState, visible, flagA, flagB, counter)
}
