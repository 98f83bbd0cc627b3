package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Stores index as given; no range check happens here, so callers bound it.
 */
internal class RefreshShuffleMixCoroutine(
  private val appContext: AppContext,
  private val index: Int,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    // Stores the chosen index, leaving every other setting as it is
    appContext.getSettingsStore().update { it.copy(shuffleMixIndex = index) }
  }
}
