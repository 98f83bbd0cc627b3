package app.renlevo.android.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Looks up the cover of the song a radio station announces. Each new song cancels the lookup of
 * the one before; a finished lookup is handed to [onChanged] with the artwork URL it found.
 *
 * [artwork] and [lookup] give the current lookup functions, each taking artist and title; the
 * detailed [lookup] is asked first, the plain [artwork] when it finds no cover.
 */
class RadioArtwork(
    private val scope: CoroutineScope,
    private val enabled: () -> Boolean,
    private val artwork: () -> (suspend (String, String) -> String?)?,
    private val onChanged: (String?) -> Unit,
    private val lookup: () -> (suspend (String, String) -> RadioTrackInfo?)?,
) {
    @Volatile
    private var artworkUrl: String? = null

    @Volatile
    private var trackInfo: RadioTrackInfo? = null

    /** Artist and title of the song last looked up. */
    private var songKey: String? = null

    private var job: Job? = null

    /** Counts lookups, so one that finishes after a newer song began is dropped. */
    private var generation = 0

    fun artworkUrl(): String? = artworkUrl

    fun trackInfo(): RadioTrackInfo? = trackInfo

    /** A new station: forget the last song too, so its first song is looked up even when it repeats. */
    @Synchronized
    fun restart() {
        clear()
        songKey = null
    }

    /** Drops the current artwork and any lookup in flight. */
    @Synchronized
    fun clear() {
        generation++
        job?.cancel()
        job = null
        artworkUrl = null
        trackInfo = null
    }

    /** The station announced a new song. */
    @Synchronized
    fun update(artist: String?, title: String) {
        val key = "${artist.orEmpty()}|$title"
        if (key == songKey) return
        clear()
        songKey = key
        if (!enabled()) return
        val detailed = lookup()
        val plain = artwork()
        if (detailed == null && plain == null) return
        val started = generation
        job = scope.launch {
            val info = detailed?.let { runCatching { it(artist.orEmpty(), title) }.getOrNull() }
            val url = info?.artworkUrl ?: plain?.let { runCatching { it(artist.orEmpty(), title) }.getOrNull() }
            val current = synchronized(this@RadioArtwork) {
                if (started != generation) return@synchronized false
                trackInfo = info
                artworkUrl = url
                true
            }
            if (current) onChanged(url)
        }
    }
}
