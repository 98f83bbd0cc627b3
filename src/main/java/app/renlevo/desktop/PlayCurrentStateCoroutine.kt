package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot
import kotlinx.coroutines.CoroutineScope

internal class PlayCurrentStateCoroutine(
  private val appContext: AppContext,
  private val snapshot: DesktopSettingsSnapshot,
  private val settingsState: State<DesktopSettings>,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    // Reads settingsState when run, so the snapshot applies to the latest settings, not older
    // ones.
    val newSettings = snapshot.applyTo(settingsState.value)
    // Saves the whole object rather than updating fields.
    appContext.settingsStore.update { newSettings }
  }
}
