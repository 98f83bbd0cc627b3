/*
 * Sets the automatic audio focus setting by copying the current settings with only that one field
 * changed.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class SetFlagAltCoroutine(
    private val state: AppState,
    private val enabled: Boolean,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        state.getSettingsStore().update { it.copy(autoAudioFocusEnabled = enabled) }
    }
}
