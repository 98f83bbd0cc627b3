/*
 * Packages a call to saveFrameAndExit as a no-argument function object that holds the scope,
 * window state, app state and frame store.
 */
package app.renlevo.desktop

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import app.renlevo.desktop.data.WindowFrameStore

private class SaveFrameAndExitAction(
    private val scope: ApplicationScope,
    private val windowState: WindowState,
    private val appState: AppState,
    private val frameStore: WindowFrameStore,
) : () -> Unit {
    override fun invoke() =
        saveFrameAndExit(scope, windowState, appState, frameStore)
}
