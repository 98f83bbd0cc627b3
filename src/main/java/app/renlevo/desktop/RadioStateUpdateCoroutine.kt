/*
 * Saves a FavoriteSync choice into the desktop settings by giving the settings store's update a
 * function that copies the current settings with the new value.
 */
package app.renlevo.desktop

import app.renlevo.android.model.FavoriteSync
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

internal class RadioStateUpdateCoroutine(private val context: AppContext, val field: FavoriteSync) {

    suspend fun runSuspend(scope: CoroutineScope) {
        // The choice is kept as its enum name string, so renaming a FavoriteSync constant changes
        // what is saved.
        context.getSettingsStore().update { copyWithName(it, field) }
    }

    // Copies the settings with only the stored enum name replaced.
    private fun copyWithName(settings: DesktopSettings, field: FavoriteSync): DesktopSettings {
        return settings.copy(favoriteSync = field.name)
    }
}
