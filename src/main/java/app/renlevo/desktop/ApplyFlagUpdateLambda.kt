/*
 * Suspending function object that writes the captured flag into the settings store as
 * songsAsSingleAlbumEnabled.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class ApplyFlagUpdateLambda(
  private val appState: AppState,
  private val flag: Boolean,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    appState.settingsStore.update { it.copy(songsAsSingleAlbumEnabled = flag) }
  }
}
