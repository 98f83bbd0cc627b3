/*
 * Exposes AppContext's remote request handler as a suspend function from request JSON to a
 * response string.
 */
package app.renlevo.desktop

internal class RemoteRequestRef(private val receiver: AppContext) : suspend (String) -> String {
    override suspend fun invoke(requestJson: String): String {
        return receiver.handleRemoteRequest(requestJson)
    }
}
