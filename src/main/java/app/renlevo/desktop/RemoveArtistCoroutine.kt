/*
 * Removes the given exclusion from the exclusion store held by the shared app state, the reverse
 * of AddArtistCoroutine.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Exclusion
import kotlinx.coroutines.CoroutineScope

class RemoveArtistCoroutine(
    private val state: AppState,
    private val item: Exclusion,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        state.exclusionStore().removeExclusion(item)
    }
}
