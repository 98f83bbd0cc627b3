/*
 * Delays showing the main window until a title value exists, then forwards the captured arguments
 * to showMainWindow.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowState

/** Shows the main window once the title state holds a value. */
private class ShowWindowIfReady(
    private val title: State<String?>,
    private val windowState: WindowState,
    private val visible: Boolean,
    private val flagA: MutableState<Boolean>,
    private val flagB: MutableState<Boolean>,
    private val counter: MutableState<Int>,
) {
    operator fun invoke() {
        // While the title is null the call does nothing and schedules no retry, so the window
        // appears only on a later invoke after the title is set.
        if (title.value != null) {
            showMainWindow(windowState, visible, flagA, flagB, counter)
        }
    }
}
