package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.rockbox.RockboxPlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchSubmission(st: AppContext, track: Track, timestamp: Long, client: SubsonicClient) {
    // Returns at once; the submission runs in the receiver scope's coroutine.
    launch {
        // A file played from the Rockbox player is not the server's: only the services count it.
        if (RockboxPlayback.localUrl(track) != null) {
            st.scrobbleQueue.submitListen(track, timestamp)
            return@launch
        }
        // Logs only when submit returns true; a false result produces no output here.
        if (st.scrobbleQueue.submit(track.id, timestamp) { id, time -> client.submitScrobble(id, true, time) }) {
            println("[scrobble] submission SENT for ${track.id}")
        }
        // The linked services (Last.fm, ListenBrainz) count the same play.
        st.scrobbleQueue.submitListen(track, timestamp)
    }
}
