/*
 * Works out which destination should be shown from the sidebar order, the hidden list, composer
 * availability and the feature flag, and navigates only when the result changes.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

// Switches to the resolved destination if it differs from the current one.
private class RefreshStateAction(
    private val settings: DesktopSettings,
    private val composers: Boolean,
    private val ds: MutableState<Destination>,
    private val appState: AppState,
    private val backStack: SnapshotStateList<TrackListState>,
    private val playlistOpen: MutableState<Boolean>,
    private val composerOpen: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // featureEnabled is compared with true, so a null value counts as disabled.
        val next = DestinationResolver.resolve(
            ds.value,
            settings.sidebarOrder,
            settings.hiddenDestinations,
            composers,
            settings.featureEnabled == true,
        )
        // Open runs only when the resolver picks a different destination, so an unchanged result
        // causes no navigation call.
        if (next != ds.value) open(appState, backStack, playlistOpen, composerOpen, ds, next)
    }
}
