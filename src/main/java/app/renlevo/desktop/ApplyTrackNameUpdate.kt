package app.renlevo.desktop

import app.renlevo.android.model.TimeDisplayMode
import kotlinx.coroutines.CoroutineScope

private class ApplyTrackNameUpdate(
    private val appContext: AppContext,
    private val displayMode: TimeDisplayMode,
) {
    /**
     * Toggles the mode captured at construction, not the stored value, so repeated runs with one
     * instance write the same name.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        val settingsStore = appContext.settingsStore
        // Persists the name of the toggled mode in the stored settings
        settingsStore.update { settings ->
            settings.copy(nowPlayingTimeDisplay = displayMode.toggle().name)
        }
    }
}
