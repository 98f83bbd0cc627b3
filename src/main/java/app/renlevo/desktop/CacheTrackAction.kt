/*
 * Suspend action that, when invoked, asks the state's downloads component to download the captured
 * track.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

private class CacheTrackAction(private val state: AppState, private val track: Track) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    state.downloads().downloadTrack(track)
  }
}
