/*
 * Downloads one track: running it hands the stored track to the app state's downloads in one call.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

private class AddTrackLambda(
    private val appState: AppState,
    val track: Track,
) { suspend fun runWithScope(scope: CoroutineScope) { appState.downloads().downloadTrack(track) } }
