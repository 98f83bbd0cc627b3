/*
 * Collects a Boolean flow; on true it keeps pinging the client until cast availability turns
 * false, and a false value returns at once.
 */
package app.renlevo.desktop

import app.renlevo.android.api.AppMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PollingFlowCollector(
    private val appContext: AppContext,
    private val scope: CoroutineScope
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (!value) return

        // Pings the server every 30 seconds while the flag stays set
        while (appContext.getCastAvailable().value) {
            // The wait comes before the ping, so one more ping can still happen if the flag clears
            // during the wait.
            delay(30000L)
            // Offline mode or a null client skips only that ping; the loop keeps running.
            if (!AppMode.isOffline()) {
                try {
                    appContext.client?.ping()
                } catch (e: Throwable) {
                    // Ignore ping errors
                }
            }
        }
    }
}
