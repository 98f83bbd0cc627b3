/*
 * Adapts a plain onLoad callback to a suspending function taking a CoroutineScope; each invoke
 * calls onLoad once.
 */
package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

class LoadMoreEffect(private val onLoad: () -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { runSuspend(scope) }
    suspend fun runSuspend(scope: CoroutineScope) { onLoad() }
}
