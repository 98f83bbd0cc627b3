/*
 * Bundles the application scope, window state, app state and frame store into a no-argument
 * callback. The callback runs the package-level saveFrameAndExit with them.
 */
package app.renlevo.desktop

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import app.renlevo.desktop.data.WindowFrameStore

class SaveFrameAction(
    private val scope: ApplicationScope,
    private val state: WindowState,
    private val appState: AppState,
    private val frameStore: WindowFrameStore,
) : () -> Unit {
    fun saveFrameAndExit() {
        saveFrameAndExit(scope, state, appState, frameStore)
    }

    override fun invoke() = saveFrameAndExit()
}
