/*
 * Builds a list of related tracks starting with the given one, first from an id lookup and then
 * from a title lookup, skipping duplicate ids and stopping at limit.
 */
package app.renlevo.android.model

import java.util.concurrent.CancellationException
import kotlin.math.max

object TrackCollector {
  fun searchLimit(limit: Int): Int = max(1, limit / 4)

  suspend fun collect(track: Track, byId: suspend (String, Int) -> List<Track>, byTitle: suspend (String, Int) -> List<Track>, limit: Int = 50): List<Track> {
    val result = mutableListOf(track)
    val seen = mutableSetOf(track.id)
    fun add(tracks: List<Track>) {
      for (t in tracks) {
        if (result.size >= limit) return
        if (seen.add(t.id)) result.add(t)
      }
    }
    add(fetchSafely { byId(track.id, limit) })
    // With limit 50 the threshold is 12, so the title search runs only when 12 or fewer tracks
    // were collected.
    if (result.size > searchLimit(limit)) return result
    val title = TrackTitleResolver.resolve(track) ?: return result
    add(fetchSafely { byTitle(title, limit) })
    return result
  }

  private suspend fun fetchSafely(block: suspend () -> List<Track>): List<Track> =
    try {
      block()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Throwable) {
      emptyList()
    }
}
