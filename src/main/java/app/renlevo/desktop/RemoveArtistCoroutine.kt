package app.renlevo.desktop

import app.renlevo.android.model.ItemRef
import kotlinx.coroutines.CoroutineScope

class RemoveArtistCoroutine(
    private val state: AppState,
    private val item: ItemRef,
) {
    /**
     * Undoes AddArtistCoroutine by removing the same ItemRef from the lyrics store.
     */
    suspend fun launchWith(scope: CoroutineScope) {
        state.getLyricsStore().removeItem(item)
    }
}
