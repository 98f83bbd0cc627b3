/*
 * Loads a further page of albums for a search query, starting from the items already on the page,
 * and appends the results to the app state. Without an API client it does nothing.
 */
package app.renlevo.desktop

class AlbumTracksFetchCoroutine (private val appState: AppState,
        private val page: app.renlevo.android.model.PageResult<app.renlevo.android.model.Album>, private val query: String) {
    
    suspend fun launchCoroutine(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        val client = appState.apiClient ?: return
                                val result = appState.loadAlbumPage(client, page.items, query)
                                // An empty page leaves the stored albums as they were.
                                if (result.items.isNotEmpty()) appState.addAlbums(result.items)
    }
}
