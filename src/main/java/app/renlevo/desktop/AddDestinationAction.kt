/*
 * Appends the destination's name to the stored hidden-destination list by copying the current
 * settings inside the store's update when the action runs.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

// Adds the destination's name to the hidden list.
internal class AddDestinationAction(
    private val appState: AppState,
    private val destination: Destination,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        appState.settingsStore.update { it.copy(hiddenDestinations = it.hiddenDestinations + destination.name) }
    }
}
