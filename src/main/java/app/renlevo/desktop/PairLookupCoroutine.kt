/*
 * Coroutine body that asks the artist store to look up the first element of the given pair when it
 * is launched.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class PairLookupCoroutine(
    private val appState: AppState,
    private val pair: Pair<String, String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are ignored.
        runCatching { appState.artistStore.lookUp(pair.first) }
    }
}
