/*
 * Suspend action that updates the settings through copy, replacing only the natural-seek flag with
 * the captured value.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private class UpdatePlayerFlagAction(private val state: AppState, private val flag: Boolean) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    state.settingsStore.update { copy(useNaturalSeek = flag) }
  }
}
