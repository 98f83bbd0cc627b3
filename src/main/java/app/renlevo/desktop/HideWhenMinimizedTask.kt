package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.withTimeoutOrNull

private class HideWhenMinimizedTask(
    private val windowState: WindowState,
    private val hidden: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Waits at most 10 seconds for the MPRIS export; after a timeout the minimized check below
        // still runs.
        withTimeoutOrNull(10_000L) { WaitForMprisExport()() }

        // Minimized at this point and the tray action is HIDE: hide the window.
        if (windowState.isMinimized && PlatformSupport.resolveTrayAction() == TrayCloseAction.HIDE) {
            writeHiddenFlag(hidden, true)
        }
    }
}

/** Marks the window as hidden in the tray, or shown again. */
private fun writeHiddenFlag(hidden: MutableState<Boolean>, value: Boolean) {
    hidden.value = value
}
