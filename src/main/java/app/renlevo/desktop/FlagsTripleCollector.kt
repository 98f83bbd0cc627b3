/*
 * Collects flag triples without reading them: each emission refreshes the app's flags, but only
 * while its pending flag set is not empty.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class FlagsTripleCollector(
    private val app: AppContext,
) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) =
        onFlags(value)

    private suspend fun onFlags(
        triple: Triple<Boolean, Boolean, Boolean>,
    ) {
        if (app.pendingFlagSet().value.isNotEmpty()) {
            app.refreshFlags()
        }
    }
}
