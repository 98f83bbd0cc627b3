package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

/** Downloads the track, ignoring any failure. */
internal suspend fun CoroutineScope.keepStreamedSong(track: Track, app: AppContext) {
    // The Result is discarded, so the caller never learns whether the download succeeded.
    runCatching { app.downloads().downloadTrack(track) }
}
