package app.renlevo.desktop

import app.renlevo.android.model.RadioStation
import kotlinx.coroutines.CoroutineScope

internal class SaveRadioStationCoroutine(
    private val appState: AppState,
    private val station: RadioStation,
) {

    /**
     * With no client, the delete call is skipped entirely, yet the radio section still gets
     * flagged.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // Failures are ignored; the radio section is flagged either way.
        runCatching { appState.client?.deleteRadioStation(station.id) }
        appState.navigate(SidebarItem.RADIOS, true)
    }
}
