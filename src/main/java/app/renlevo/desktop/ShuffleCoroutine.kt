/*
 * Flips a shuffle exclusion for an item of any media category: if the store flags the category and
 * key under SHUFFLE, the given exclusion is removed, otherwise added.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Exclusion
import app.renlevo.android.model.MediaCategory
import app.renlevo.android.model.QueueMode
import kotlinx.coroutines.CoroutineScope

internal class ShuffleCoroutine(private val context: AppContext, val category: MediaCategory, val key: String, val exclusion: Exclusion) {

    suspend fun runSuspend(scope: CoroutineScope) {
        // Toggles the exclusion: removed when already flagged, added otherwise.
        if (context.exclusionStore().isFlagged(QueueMode.SHUFFLE, category, key)) {
            // The passed exclusion must match category and key, or the check and the change
            // concern different entries.
            context.exclusionStore().removeExclusion(exclusion)
        } else {
            context.exclusionStore().addExclusion(exclusion)
        };
    }
}
