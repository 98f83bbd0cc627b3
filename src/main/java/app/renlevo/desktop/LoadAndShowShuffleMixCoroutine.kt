/*
 * Fetches the tracks played between the two given dates and starts a playback queue with them.
 * When none come back, playback is left as it was.
 */
package app.renlevo.desktop

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

internal class LoadAndShowShuffleMixCoroutine(
  private val appContext: AppContext,
  private val from: LocalDate,
  private val to: LocalDate,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    val media = appContext.fetchPlayedTracks(from, to)
    if (media.isNotEmpty()) appContext.playback.startQueue(media)
  }
}
