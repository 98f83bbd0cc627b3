/*
 * Adds the string to rockboxGrantedVolumes through a settings store update.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

class AddItemToListJob(val appState: AppState, val item: String) {
    suspend fun runSuspend() {
        appState.settingsStore.update { settings -> appendToList(item, settings) }
    }

    private fun appendToList(item: String, settings: DesktopSettings): DesktopSettings {
        // distinct() keeps entries unique, so [a, b] plus b gives [a, b].
        return settings.copy(
            rockboxGrantedVolumes = settings.rockboxGrantedVolumes.plus(item).distinct()
        )
    }
}
