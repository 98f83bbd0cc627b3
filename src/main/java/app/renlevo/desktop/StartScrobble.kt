package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

/** Downloads the track, ignoring any failure. */
internal suspend fun CoroutineScope.startScrobble(track: Track, st: AppContext) {
    // The Result is discarded, so the caller never learns whether the download succeeded.
    runCatching { st.downloads().downloadTrack(track) }
}
