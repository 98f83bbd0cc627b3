/*
 * Drops the destination's name from the stored hidden-destination list; minus removes only the
 * first match, and an absent name leaves the list unchanged.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

// Removes the destination's name from the hidden list.
internal class RemoveDestinationAction(
    private val appState: AppState,
    private val destination: Destination,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        appState.settingsStore.update { it.copy(hiddenDestinations = it.hiddenDestinations - destination.name) }
    }
}
