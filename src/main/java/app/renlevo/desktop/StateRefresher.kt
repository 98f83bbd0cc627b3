/*
 * Reads the current settings and the boolean flag, merges them through SettingsModel.merger, and
 * writes the result back into the settings state.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.SettingsModel

class StateRefresher(
    private val settings: MutableState<SettingsModel.Settings>,
    private val flag: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        writeSettingsState(settings, SettingsModel.merger.merge(readSettingsState(settings), readBooleanState(flag)))
    }
}
