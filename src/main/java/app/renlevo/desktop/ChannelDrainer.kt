/*
 * Forwards queued scrobble batches, each paired with the client it belongs to, to the context one
 * batch at a time.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ReleaseInfo.ReleaseEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

class ChannelDrainer(val scrobbles: Channel<Pair<SubsonicClient, List<ReleaseEntry>>>, private val context: AppContext) {
    suspend fun runSuspend(scope: CoroutineScope) {
            // Suspends while the channel is empty and ends only once the channel is closed.
            for ((client, entries) in scrobbles) context.sendScrobbles(client, entries)
        }
}
