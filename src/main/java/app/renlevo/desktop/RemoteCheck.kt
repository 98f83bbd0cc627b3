/*
 * Sends the play queue, the current track and the position to the server, discarding any failure.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import kotlinx.coroutines.CoroutineScope

class RemoteCheck(private val client: SubsonicClient, private val ids: List<String>, private val current: String, private val position: Long) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // runCatching swallows every exception, so a failed save never reaches the caller.
        runCatching { client.savePlayQueue(ids, current, position) }
    }
}
