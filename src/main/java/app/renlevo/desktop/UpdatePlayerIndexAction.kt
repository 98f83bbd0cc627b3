/*
 * Suspend action that updates the settings through copy, replacing only the player type index with
 * the captured value.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private class UpdatePlayerIndexAction(private val state: AppState, private val index: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    state.settingsStore.update { copy(playerTypeIndex = index) }
  }
}
