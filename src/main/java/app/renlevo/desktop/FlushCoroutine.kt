/*
 * Suspending task that flushes context.syncQueue when invoked; the scope argument goes unused.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class FlushCoroutine(
    private val context: AppContext,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        context.syncQueue.flush()
    }
}
