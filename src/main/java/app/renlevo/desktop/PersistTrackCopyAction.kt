/*
 * Suspend action that, when invoked, hands the captured exclusion to the exclusion store's add
 * call.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Exclusion
import kotlinx.coroutines.CoroutineScope

private class PersistTrackCopyAction(private val state: AppState, private val exclusion: Exclusion) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    state.exclusionStore().addExclusion(exclusion)
  }
}
