/*
 * Saves settings by applying the snapshot to the settings state's current value, which is read
 * when the store runs the update lambda.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot

internal class SaveSettingsAction(
    private val appState: AppState,
    private val snapshot: DesktopSettingsSnapshot,
    private val settings: State<DesktopSettings>,
) {
    suspend fun run() {
        appState.settingsStore.update { snapshot.applyTo(settings.value) }
    }
}
