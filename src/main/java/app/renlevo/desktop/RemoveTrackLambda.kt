/*
 * Suspending function object that asks the downloads manager to delete the captured track by its
 * id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class RemoveTrackLambda(
  private val appState: AppState,
  private val track: Track,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    appState.downloads().deleteTrack(track.id)
  }
}
