/*
 * Reorders the sidebar by start and end positions among the displayed items and saves the new
 * order.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

// Stores the reordered sidebar in the settings.
internal class SetRangeAction(
    private val appState: AppState,
    private val start: Int,
    private val end: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        appState.settingsStore.update {
            // Null composersAvailable counts as available, so composers stay shown unless the flag
            // is false.
            it.copy(sidebarOrder = NavItemResolver.reorderDisplayedItems(it.sidebarOrder, it.hiddenDestinations, start, end, showComposers = it.composersAvailable != false))
        }
    }
}
