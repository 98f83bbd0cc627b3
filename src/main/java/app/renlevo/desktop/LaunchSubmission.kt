package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchSubmission(st: AppContext, track: Track, timestamp: Long, client: SubsonicClient) {
    // Returns at once; the submission runs in the receiver scope's coroutine.
    launch {
        // A local file opened from the command line is unknown to the server; only the services count it.
        if (track.id.startsWith(ItemOpener.FILE_SCHEME)) return@launch st.scrobbleQueue.submitListen(track, timestamp)
        // Logs only when submit returns true; a false result produces no output here.
        if (st.scrobbleQueue.submit(track.id, timestamp) { id, time -> client.submitScrobble(id, true, time) }) {
            println("[scrobble] submission SENT for ${track.id}")
        }
        // The linked services (Last.fm, ListenBrainz) count the same play.
        st.scrobbleQueue.submitListen(track, timestamp)
    }
}
