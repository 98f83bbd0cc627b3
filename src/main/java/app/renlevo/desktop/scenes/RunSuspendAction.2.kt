package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that calls [action] once when it is started. */
internal class RunSuspendAction(
    private val action: () -> Unit,
) {
    /**
     * Calls action directly on the calling coroutine and never suspends itself.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        action()
    }
}
