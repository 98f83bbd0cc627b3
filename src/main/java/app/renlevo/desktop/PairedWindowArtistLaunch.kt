/*
 * Marks the paired window as closed by passing the settings store's update call a copy of the
 * desktop settings with pairedWindowOpen set to false.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

private class PairedWindowArtistLaunch(private val appState: AppState) {

    suspend fun runSuspend(commandScope: CoroutineScope) {

        appState.settingsStore.update(::closePairedWindow)

    }

    private fun closePairedWindow(p: DesktopSettings): DesktopSettings = p.copy(pairedWindowOpen = false)

}
