/*
 * Builds a play queue from one track and starts playback at its first entry, run as a suspend
 * block inside a coroutine scope.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCollector
import kotlinx.coroutines.CoroutineScope

internal class CatchUpSyncCoroutine(
    private val track: Track,
    private val appContext: AppContext,
    private val client: SubsonicClient
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The two lambdas hand TrackCollector the client's similar-song lookup and its artist
        // top-song lookup.
        val list = TrackCollector.collect(
            track,
            { id, count -> client.getSimilarSongs(id, count) },
            { artist, count -> client.loadTopSongs(artist, count) }
        )
        appContext.playback.startQueue(list, 0)
    }
}
