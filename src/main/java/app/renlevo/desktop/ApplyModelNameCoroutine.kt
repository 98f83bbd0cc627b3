package app.renlevo.desktop

import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

internal class ApplyModelNameCoroutine(
    private val appState: AppState,
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        appState.settingsStore.update { withModelName(it) }
    }

    /**
     * Reads the stored time display key, toggles that mode, and stores its name in
     * nowPlayingTimeDisplay.
     */
    private fun withModelName(it: DesktopSettings) = it.copy(
        nowPlayingTimeDisplay = TimeDisplayMode.parse(it.nowPlayingTimeDisplay).toggle().name,
    )
}
