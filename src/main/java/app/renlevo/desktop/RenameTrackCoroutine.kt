/*
 * Writes the given source's name into the accent setting, updating the stored settings through the
 * app state's settings store.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.SourceType
import kotlinx.coroutines.CoroutineScope

internal class RenameTrackCoroutine(
    private val appState: AppState,
    private val source: SourceType,
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        appState.settingsStore().update { watchdog(source, it) }
    }

    /**
     * Returns a copy of the settings with only accent replaced by the source's name.
     */
    private fun watchdog(
        watchdog: SourceType,
        it: DesktopSettings,
    ) = it.copy(
        accent = watchdog.name,
    )
}
