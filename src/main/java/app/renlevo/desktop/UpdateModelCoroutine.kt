/*
 * Stores the chosen offline library frequency in the settings store, copying the current settings
 * so every other field keeps its value.
 */
package app.renlevo.desktop

import app.renlevo.android.model.OfflineLibraryFrequency
import kotlinx.coroutines.CoroutineScope

class UpdateModelCoroutine(
    private val state: AppState,
    private val model: OfflineLibraryFrequency,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        state.settingsStore.update { it.copy(offlineLibraryFrequency = model) }
    }
}
