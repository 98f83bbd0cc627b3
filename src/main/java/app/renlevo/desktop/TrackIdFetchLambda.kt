/*
 * Removes the stored download of one track through the app's download manager, using the track's
 * id as the key.
 */
package app.renlevo.desktop

class TrackIdFetchLambda (private val appState: AppState,
        private val track: app.renlevo.android.model.Track) {
    
    suspend fun launchCoroutine(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        appState.downloads().deleteTrack((track).id)
    }
}
