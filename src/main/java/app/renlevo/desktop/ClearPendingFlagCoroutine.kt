package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

internal class ClearPendingFlagCoroutine(
  private val appContext: AppContext,
  private val settingsState: State<DesktopSettings>,
  private val pendingFlag: MutableState<Boolean>,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    // Only a pending, not yet completed wizard raises the flag and clears the pending mark
    if (settingsState.value.setupWizardPending && !settingsState.value.setupWizardCompleted) {
      pendingFlag.value = true
      // Clearing the stored mark stops a later run from raising the flag again for this same
      // wizard.
      appContext.settingsStore.update { it.copy(setupWizardPending = false) }
    }
  }
}
