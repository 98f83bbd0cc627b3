/*
 * Keeps the app-wide offline mode in step with the offlineOnly flag of each emitted settings
 * value.
 */
package app.renlevo.desktop

import app.renlevo.android.api.AppMode
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

internal class StatusCollector(
    private val context: AppContext,
) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) {
        val offline = value.offlineOnly
        // An unchanged mode returns early, so the steps below run only on a real switch; going
        // online then retries submissions, refreshes playback, then the library.
        if (AppMode.isOffline() == offline) return
        AppMode.setOfflineMode(offline)
        if (!offline) context.retryPendingSubmissions()
        if (!offline) context.playback.refreshState()
        if (!offline) context.refreshLibrary()
    }
}
