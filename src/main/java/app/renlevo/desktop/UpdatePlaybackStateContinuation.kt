package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * The snapshot is applied onto the profile read from state when the block runs, then saved.
 */
internal fun UpdatePlaybackStateContinuation(appState: AppState, settings: DesktopSettingsSnapshot, state: State<DesktopSettings>): suspend CoroutineScope.() -> Unit = {
    val settingsStore = appState.settingsStore
    val updatedSettings = settings.applyTo(state.value)
    settingsStore.update { updatedSettings }
}
