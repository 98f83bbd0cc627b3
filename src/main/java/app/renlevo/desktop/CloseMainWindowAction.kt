/*
 * Packages a call to closeMainWindow as a no-argument function object, so the close step can be
 * passed around as a plain callback.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import app.renlevo.desktop.data.WindowFrameStore

private class CloseMainWindowAction(
    private val windowState: WindowState,
    private val scope: ApplicationScope,
    private val appState: AppState,
    private val frameStore: WindowFrameStore,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call forwards the same captured values, read at call time.
     */
    override fun invoke() =
        closeMainWindow(windowState, scope, appState, frameStore, flag)
}
