package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LocalSavedQueue(
    val tracks: List<Track> = emptyList(),
    val index: Int = 0,
    val positionMs: Long = 0L,
    val currentTrackId: String? = null,
    val savedAtMillis: Long = 0L,
) {
    val lastTrackId: String? get() = tracks.lastOrNull()?.id

    // Clamps the index; the position is only kept if the track at that index is still the saved one.
    fun resumable(): LocalSavedQueue {
        if (tracks.isEmpty()) return LocalSavedQueue()
        val safeIndex = index.coerceIn(0, tracks.lastIndex)
        // A null id skips this check, so the saved position is kept.
        val startsAtCurrentTrack = currentTrackId == null || tracks[safeIndex].id == currentTrackId
        return copy(
            index = safeIndex,
            positionMs = if (startsAtCurrentTrack) positionMs.coerceAtLeast(0L) else 0L,
        )
    }

    // Drops live streams; if the current track is gone, playback restarts at the first remaining track.
    fun withoutLiveStreams(): LocalSavedQueue {
        val playable = tracks.filterNot(CreditFormatter::isLiveStream)
        // When nothing is removed, the queue is returned as is, with its index not clamped.
        if (playable.size == tracks.size) return this
        if (playable.isEmpty()) return LocalSavedQueue()
        val previous = tracks.getOrNull(index)
        val newIndex = playable.indexOfFirst { track -> track.id == previous?.id }
        return copy(
            tracks = playable,
            index = if (newIndex >= 0) newIndex else 0,
            positionMs = if (newIndex >= 0) positionMs else 0L,
        )
    }

    companion object {
        const val MAX_TRACKS = 500

        // Queues longer than maxTracks are cut to a window starting at the current track.
        fun takeWindow(
            tracks: List<Track>,
            index: Int,
            positionMs: Long,
            maxTracks: Int = MAX_TRACKS,
            savedAtMillis: Long = System.currentTimeMillis(),
        ): LocalSavedQueue {
            if (tracks.isEmpty()) return LocalSavedQueue()
            val safeIndex = index.coerceIn(0, tracks.lastIndex)
            // Only an overflowing queue is cut, and it loses everything before the current track:
            // 600 tracks at index 550 with a limit of 500 keep tracks 550..599, at index 0.
            val start = if (tracks.size <= maxTracks) 0 else safeIndex
            val end = minOf(tracks.size, start + maxTracks)
            // currentTrackId records which track the position belongs to; resumable() checks
            // against it.
            return LocalSavedQueue(
                tracks = tracks.subList(start, end),
                index = safeIndex - start,
                positionMs = positionMs.coerceAtLeast(0L),
                currentTrackId = tracks[safeIndex].id,
                savedAtMillis = savedAtMillis,
            )
        }
    }
}
