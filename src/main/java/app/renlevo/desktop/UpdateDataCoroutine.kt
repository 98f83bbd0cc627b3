/*
 * Writes flag into the rockboxParityApp setting by copying the current settings inside
 * settingsStore's update block.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class UpdateDataCoroutine(
    private val appContext: AppContext,
    private val flag: Boolean,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        appContext.settingsStore().update {
            it.copy(rockboxParityApp = flag)
        }
    }
}
