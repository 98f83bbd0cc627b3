/*
 * Sets the bottom memory limit setting by copying the current settings with only that one field
 * changed.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class SetFlagCoroutine2(
    private val state: AppState,
    private val enabled: Boolean,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        state.getSettingsStore().update { it.copy(bottomMemoryLimitEnabled = enabled) }
    }
}
