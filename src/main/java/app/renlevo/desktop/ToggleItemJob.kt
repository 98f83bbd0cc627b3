/*
 * Flips whether a string is in hiddenDestinations: it is removed if present and appended
 * otherwise.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

class ToggleItemJob(val appState: AppState, val item: String) {
    suspend fun runSuspend() {
        appState.settingsStore.update { settings -> toggleItem(item, settings) }
    }

    private fun toggleItem(item: String, settings: DesktopSettings): DesktopSettings {
        // minus removes a single occurrence, so toggling b on [a, b] gives [a], and toggling again
        // gives [a, b].
        return settings.copy(
            hiddenDestinations = if (settings.hiddenDestinations.contains(item)) settings.hiddenDestinations.minus(
                item,
            ) else settings.hiddenDestinations.plus(item),
        )
    }
}
