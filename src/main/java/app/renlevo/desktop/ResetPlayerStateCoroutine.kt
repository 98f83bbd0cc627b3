/*
 * Coroutine body that updates the stored settings by turning radio on and copying every other
 * setting unchanged.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class ResetPlayerStateCoroutine(
    private val appState: AppState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        appState.settingsStore.update { settings -> settings.copy(radioEnabled = true) }
    }
}
