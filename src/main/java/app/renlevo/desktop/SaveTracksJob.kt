/*
 * Passes the whole track list to downloads().downloadTracks in one suspending call.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

class SaveTracksJob(val appState: AppState, val tracks: List<Track>) {
    suspend fun runSuspend() {
        appState.downloads().downloadTracks(tracks)
    }
}
