/*
 * Saves a new output volume into the settings store after a short wait.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedVolumeUpdate(private val context: AppContext, private val volume: Float) {
    suspend fun runSuspend(scope: CoroutineScope) {
            // The delay can be cancelled, so cancelling the job within these 400 ms skips the
            // settings write.
            delay(400)
            context.settingsStore.update { it.copy(outputVolume = volume) }
        }
}
