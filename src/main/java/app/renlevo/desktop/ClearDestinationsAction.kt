/*
 * Empties the stored hidden-destination list by writing an empty list into a copy of the current
 * settings when invoked.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

// Clears the hidden list.
internal class ClearDestinationsAction(
    private val appState: AppState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        appState.settingsStore.update { it.copy(hiddenDestinations = emptyList()) }
    }
}
