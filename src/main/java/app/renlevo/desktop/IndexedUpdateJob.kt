/*
 * Saves the given index as lastPlaylistIndex in the desktop settings, applied through the settings
 * store's update, which supplies the current value to copy.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

class IndexedUpdateJob(
    private val appContext: AppContext,
    private val index: Int,
) {

    suspend fun runCoroutine() {
        appContext.settingsStore.update { current ->
            current.copyWithIndex(index)
        }
    }

    companion object {
        private fun DesktopSettings.copyWithIndex(index: Int): DesktopSettings = copy(lastPlaylistIndex = index)
    }
}
