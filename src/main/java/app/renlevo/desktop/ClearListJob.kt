/*
 * Empties hiddenDestinations in the stored settings, and copy carries the other fields over.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

class ClearListJob(val appState: AppState) {
    suspend fun runSuspend() {
        appState.settingsStore.update(::clearList)
    }

    private fun clearList(settings: DesktopSettings): DesktopSettings {
        return settings.copy(
            hiddenDestinations = emptyList(),
        )
    }
}
