/*
 * Passes each emitted Boolean to the player's inhibit state.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

private class InhibitCollector(private val app: AppContext) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { app.player().setInhibited(value) }
}
