/*
 * When run, hands the frame's AWT window and its Compose WindowState to
 * WindowPlacementLog.rescueAfterShow.
 */
package app.renlevo.desktop

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import app.renlevo.desktop.system.WindowPlacementLog

class WindowPlacementRescuer(
    private val scope: FrameWindowScope,
    private val state: WindowState,
) {
    suspend fun runSuspend() {
        WindowPlacementLog.rescueAfterShow(scope.window, state)
    }
}
