/*
 * Adds the given exclusion to the exclusion store held by the shared app state, once per launch.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Exclusion
import kotlinx.coroutines.CoroutineScope

class AddArtistCoroutine(
    private val state: AppState,
    private val item: Exclusion,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        state.exclusionStore().addExclusion(item)
    }
}
