/*
 * Marks the setup wizard as finished in the settings store by clearing pending and setting
 * completed, keeping every other setting.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class ApplyFlagSetCoroutine(private val appContext: AppContext) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    appContext.settingsStore.update {
      it.copy(setupWizardPending = false, setupWizardCompleted = true)
    }
  }
}
