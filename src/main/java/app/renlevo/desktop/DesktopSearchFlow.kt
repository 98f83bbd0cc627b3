/*
 * Turns a settings flow into a Boolean flow by collecting the upstream settings through a mapper
 * that passes on desktopSearch.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DesktopSearchFlow(private val flow: Flow<DesktopSettings>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DesktopSearchMapper(collector))
    }
}
