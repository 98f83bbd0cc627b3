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
    // Applies the snapshot to the store's current value when saving, so it applies to the latest
    // settings, not older ones.
    // Saves the whole object rather than updating fields.
    appContext.settingsStore.update { current -> snapshot.applyTo(current) }
  }
}
