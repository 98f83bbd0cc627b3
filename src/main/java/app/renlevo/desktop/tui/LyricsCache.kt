package app.renlevo.desktop.tui

import app.renlevo.desktop.AppState
import app.renlevo.desktop.player.PlayerState
import kotlinx.coroutines.launch

/**
 * Per-track lyrics fetch + cache, with a settled/pending distinction.
 *
 * The [CacheEntry.settled] flag keeps "still fetching" distinguishable
 * from "fetched, and the track has no lyrics".
 */
class LyricsCache(
    private val host: AppState,
    private val scope: kotlinx.coroutines.CoroutineScope,
) {
    /** One track's fetch. [lyrics] is null while loading, or when the
     * track has no lyrics at all. Thread-safe: the fetch lands on a
     * background coroutine while callers read. */
    private class CacheEntry(
        @Volatile var lyrics: app.renlevo.android.model.Lyrics?,
        @Volatile var settled: Boolean,
        /** Wall-clock millis the fetch settled, so a miss can be retried
         * after [RETRY_AFTER_MS] instead of latching forever. */
        @Volatile var settledAtMs: Long = 0L,
    )

    private companion object {
        /** A settled miss is retried after this long. */
        const val RETRY_AFTER_MS = 30_000L
    }

    /** Thread-safe map of track id to its fetch entry. */
    private val entries = java.util.concurrent.ConcurrentHashMap<String, CacheEntry>()

    /**
     * Lyrics for [trackId], launching a fetch the first time a track is
     * seen. Returns the last-known value rather than blocking: callers
     * poll this and pick the fetched lyrics up once the fetch lands.
     * A settled miss is retried after [RETRY_AFTER_MS].
     */
    fun lyricsFor(trackId: String?): app.renlevo.android.model.Lyrics? {
        if (trackId == null) return null
        val existing = entries[trackId]
        if (existing != null) {
            // Only a settled miss goes stale. Pending entries and found lyrics are returned as
            // they are.
            val stale = existing.settled && existing.lyrics == null &&
                System.currentTimeMillis() - existing.settledAtMs >= RETRY_AFTER_MS
            if (!stale) return existing.lyrics
            // The two-argument remove drops the entry only if it is still this one, so an entry
            // another caller just put in survives.
            entries.remove(trackId, existing)
        }
        val entry = CacheEntry(lyrics = null, settled = false, settledAtMs = 0L)
        // If another caller inserted first, its entry is used and no second fetch is launched.
        if (entries.putIfAbsent(trackId, entry) != null) return entries[trackId]?.lyrics
        scope.launch {
            val api = host.client
            // Artist and title are only passed along when the playing
            // track is the one being fetched.
            val nowPlaying = host.playback.playbackState.value.track
            // Artist and title come from the player only when its current track matches, so
            // another track's metadata is never sent.
            val meta = nowPlaying?.takeIf { it.id == trackId }
            entry.lyrics = api?.let {
                host.lyricsService().fetchLyrics(
                    it,
                    trackId = trackId,
                    artist = meta?.artist,
                    title = meta?.title,
                    cacheDir = host.lyricsCacheDir(),
                )
            }?.takeIf { l -> l.lines.isNotEmpty() }
            // The timestamp is written before the flag, so a caller that reads settled as true
            // also sees the time.
            entry.settledAtMs = System.currentTimeMillis()
            entry.settled = true
        }
        // Usually null, because the fetch has just been launched.
        return entries[trackId]?.lyrics
    }

    /** True once [trackId] has non-empty lyrics. */
    fun hasLyrics(trackId: String?): Boolean = lyricsFor(trackId)?.lines?.isNotEmpty() == true

    /** Whether [trackId] has finished a fetch attempt, so a miss can be
     * told apart from an answer that has not arrived yet. */
    fun isSettledFor(trackId: String?): Boolean =
        trackId != null && entries[trackId]?.settled == true

    /**
     * The lyrics line to show at [positionMs]: the last timed line that
     * has already started. Lines without a start time are skipped, and
     * the scan stops at the first timed line starting after
     * [positionMs]. -1 before the first timed line.
     */
    fun lineIndexAt(lyrics: app.renlevo.android.model.Lyrics?, positionMs: Long): Int {
        val lines = lyrics?.lines ?: return -1
        var index = -1
        for ((i, line) in lines.withIndex()) {
            // For example, with starts 0, none, 5000 and 9000 at position 6000, the result is 2.
            val start = line.startMs ?: continue
            if (start > positionMs) break
            index = i
        }
        return index
    }
}
