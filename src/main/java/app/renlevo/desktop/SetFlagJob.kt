/*
 * Writes the given boolean into the flag field of the stored settings, returning an updated copy
 * inside a settings store update.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

class SetFlagJob(val appState: AppState, val flag: Boolean) {
    suspend fun runSuspend() {
        appState.settingsStore().update { settings -> setFlag(flag, settings) }
    }

    private fun setFlag(flag: Boolean, settings: DesktopSettings): DesktopSettings {
        return settings.copy(
            flag = flag,
        )
    }
}
