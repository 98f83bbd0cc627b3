/*
 * Suspend action that asks the downloads component to delete the captured track, passing only its
 * id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

private class DeleteTrackByIdAction(private val state: AppState, private val track: Track) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    state.downloads().deleteTrack(track.id)
  }
}
