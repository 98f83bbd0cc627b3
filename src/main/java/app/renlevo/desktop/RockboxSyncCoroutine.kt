/*
 * Runs a Rockbox sync inside a coroutine: it reads the current settings, maps them through
 * RockboxMapper, then calls service.sync with the library and flag.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.RockboxSendState
import app.renlevo.desktop.rockbox.RockboxService
import app.renlevo.desktop.scenes.RockboxMapper
import kotlinx.coroutines.CoroutineScope

internal class RockboxSyncCoroutine(
    private val service: RockboxService,
    private val library: MusicLibrary,
    private val flag: Boolean,
    private val appContext: AppContext,
    private val state: MutableState<RockboxSendState>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Settings are read when the coroutine runs, not at construction.
        val settings = RockboxMapper.fromSettings(appContext.settingsStore.current)
        service.sync(library, flag, settings)
    }
}
