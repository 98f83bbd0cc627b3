/*
 * Hands one track to the app's download manager for download.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

class TrackPersistCoroutine (private val appState: AppState, private val track: Track) {
    
    suspend fun launchCoroutine(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        appState.downloads().downloadTrack(track)
    }
}
