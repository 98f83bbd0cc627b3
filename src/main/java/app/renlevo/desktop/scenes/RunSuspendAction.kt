/*
 * Runs a plain action as a suspend block, ignoring the given scope.
 */
package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

class RunSuspendAction(
    private val action: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        action()
    }
}
