/*
 * Suspend action that runs the library search with the captured query string.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private class FetchByQueryAction(private val state: AppState, private val query: String) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    state.librarySearch.search(query)
  }
}
