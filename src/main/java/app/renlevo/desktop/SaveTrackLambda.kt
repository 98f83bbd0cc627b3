/*
 * Suspending function object that hands the captured track to the downloads manager's
 * downloadTrack.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class SaveTrackLambda(
  private val appState: AppState,
  private val track: Track,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    appState.downloads().downloadTrack(track)
  }
}
