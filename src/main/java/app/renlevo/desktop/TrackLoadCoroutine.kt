/*
 * Toggles the download of a list of tracks according to their shared download state.
 */
package app.renlevo.desktop

class TrackLoadCoroutine (private val downloadState: app.renlevo.desktop.scenes.DownloadState,
        private val appState: AppState, private val tracks: androidx.compose.runtime.MutableState<kotlin.collections.List<app.renlevo.android.model.Track>>) {
    
    suspend fun launchCoroutine(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        // Downloaded tracks are deleted one at a time, and unavailable ones are left alone. Any
        // other state downloads the whole list in one call, using the list held when the coroutine
        // runs.
        when (downloadState) {
                                app.renlevo.desktop.scenes.DownloadState.DOWNLOADED -> {
                                    for (t in tracks.value) appState.downloads().deleteTrack(t.id)
                                }
                                app.renlevo.desktop.scenes.DownloadState.UNAVAILABLE -> return
                                else -> appState.downloads().downloadTracks(tracks.value)
                            }
    }
}
