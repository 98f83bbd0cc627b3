/*
 * Writes the given float into floatValue of the stored settings; the value is stored as passed,
 * with no range check or rounding.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

class SetFloatValueJob(val appState: AppState, val value: Float) {
    suspend fun runSuspend() {
        appState.settingsStore().update { settings -> setFloatValue(value, settings) }
    }

    private fun setFloatValue(value: Float, settings: DesktopSettings): DesktopSettings {
        return settings.copy(
            floatValue = value,
        )
    }
}
