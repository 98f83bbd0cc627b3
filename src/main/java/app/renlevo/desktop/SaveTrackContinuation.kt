/*
 * Builds a coroutine block that hands the track to downloadTrack on appState's downloads() object.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

fun SaveTrackContinuation(appState: AppState, track: Track): suspend CoroutineScope.() -> Unit = {
    val downloadManager = appState.downloads()
    downloadManager.downloadTrack(track)
}
