/*
 * Suspend action that builds a text query from the enriched track, searches through the client
 * within the selected music folders, and starts a one-track queue when a track matches.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.desktop.player.PlaybackController
import kotlinx.coroutines.CoroutineScope

// Searches the library for the enriched track and plays the first title match.
private class EnrichTrackSearchAction(
  private val state: AppState,
  private val enrichedTrack: EnrichedTrack,
  private val playback: PlaybackController,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Without a client the action ends here, so nothing is searched or played.
    val api = state.client ?: return
    // A null or blank artist is dropped, so artist Nina and title Blue give "Nina Blue", while a
    // blank artist gives "Blue".
    val query =
      listOfNotNull(
        enrichedTrack.artist?.takeIf(String::isNotBlank),
        enrichedTrack.title,
      ).joinToString(" ")
    // A failed search becomes null, and then nothing plays.
    val matched =
      scope.runCatching {
        api.search(query = query, folderIds = state.musicFolderIds())
      }.getOrNull()
        ?.tracks
        ?.firstOrNull { track ->
          track.title.equals(enrichedTrack.title, ignoreCase = true)
        }
    matched?.let {
      playback.startQueue(listOf(it))
    }
  }
}
