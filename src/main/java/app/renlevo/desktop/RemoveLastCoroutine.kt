/*
 * Suspending task that removes the last entry of items, if there is one, then has context verify
 * the item's playlist with the server.
 */
package app.renlevo.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class RemoveLastCoroutine(
    private val items: SnapshotStateList<TrackListState>,
    private val context: AppContext,
    private val item: TrackListState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        items.removeLastOrNull()
        // The cast throws for states other than PlaylistItem, after the removal has already
        // happened.
        context.verifyWithServer((item as TrackListState.PlaylistItem).playlist().id)
    }
}
