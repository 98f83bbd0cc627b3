/*
 * Passes each emitted Boolean to the app's desktop search setting.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

private class DesktopSearchCollector(private val app: AppContext) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { app.applyDesktopSearch(value) }
}
