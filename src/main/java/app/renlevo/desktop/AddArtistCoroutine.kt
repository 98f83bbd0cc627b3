package app.renlevo.desktop

import app.renlevo.android.model.ItemRef
import kotlinx.coroutines.CoroutineScope

class AddArtistCoroutine(
    private val state: AppState,
    private val item: ItemRef,
) {
    suspend fun launchWith(scope: CoroutineScope) {
        // Counterpart of RemoveArtistCoroutine; both change the lyrics store by ItemRef.
        state.getLyricsStore().addItem(item)
    }
}
