/*
 * Receives settings and forwards only each one's desktopSearch flag to the wrapped Boolean
 * collector, suspending until that collector returns.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

internal class DesktopSearchMapper(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) {
        collector.emit(value.desktopSearch)
    }
}
