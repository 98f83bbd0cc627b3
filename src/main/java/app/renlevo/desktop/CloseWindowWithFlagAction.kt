/*
 * Binds the window state, application scope, app state, frame store and flag to the package-level
 * closeMainWindow.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import app.renlevo.desktop.data.WindowFrameStore

class CloseWindowWithFlagAction(
    private val state: WindowState,
    private val scope: ApplicationScope,
    private val appState: AppState,
    private val frameStore: WindowFrameStore,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    fun closeMainWindow() {
        closeMainWindow(state, scope, appState, frameStore, flag)
    }

    /**
     * Calling the instance as a () -> Unit lambda takes the same path as closeMainWindow().
     */
    override fun invoke() = closeMainWindow()
}
