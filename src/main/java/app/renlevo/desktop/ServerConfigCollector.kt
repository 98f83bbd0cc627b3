/*
 * Null emissions are dropped; the save runs inline within emit, with the scope serving only as
 * runCatching's receiver, so nothing new is launched.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Saves every non-null server config; failures are ignored.
internal class ServerConfigCollector(
    private val scope: CoroutineScope,
    private val app: AppContext,
) : FlowCollector<ServerConfig?> {
    override suspend fun emit(value: ServerConfig?) {
        value?.let { config -> scope.runCatching { app.serverConfigStore().save(config) } }
    }
}
