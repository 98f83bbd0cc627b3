package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * The snapshot is applied onto the current stored profile inside the store update, then saved.
 */
internal fun UpdatePlaybackStateContinuation(appState: AppState, settings: DesktopSettingsSnapshot, state: State<DesktopSettings>): suspend CoroutineScope.() -> Unit = {
    val settingsStore = appState.settingsStore
    settingsStore.update { current -> settings.applyTo(current) }
}
