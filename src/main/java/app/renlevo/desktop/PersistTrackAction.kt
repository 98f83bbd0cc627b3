/*
 * Suspend action that adds the captured exclusion to the state's exclusion store when invoked.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Exclusion
import kotlinx.coroutines.CoroutineScope

private class PersistTrackAction(private val state: AppState, private val exclusion: Exclusion) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    state.exclusionStore().addExclusion(exclusion)
  }
}
