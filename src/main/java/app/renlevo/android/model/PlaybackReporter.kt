package app.renlevo.android.model

/**
 * Computes the play-state reports to send to the server from two consecutive snapshots of
 * the player.
 */
object PlaybackReporter {

    enum class PlaybackState(val wireName: String) {
        STARTING("starting"),
        PLAYING("playing"),
        PAUSED("paused"),
        STOPPED("stopped"),
    }

    /** A single report to send to the server. */
    data class Report(val trackId: String, val positionMs: Long, val state: PlaybackState)

    /**
     * Snapshot of the player between [diffReports] calls. [trackId] identifies the current
     * song; [positionMs] is its playhead. [isPlaying] tracks the current play/pause state.
     * [announcedPlaying] tells whether a PLAYING report was already sent for this song.
     * [lastSyncAtMs] is the time of the last sync; a new sync report is due once it has
     * advanced by at least 45000 ms between two snapshots.
     */
    data class Snapshot(
        val trackId: String? = null,
        val positionMs: Long = 0L,
        val isPlaying: Boolean = false,
        val announcedPlaying: Boolean = false,
        val lastSyncAtMs: Long = 0L,
    )

    /**
     * Compute the reports to send given previous [before] and current [after] snapshots.
     *
     * Track change: emits STOPPED for the old song and STARTING for the new song (if playing).
     * Play/pause on same song: emits the new state. Periodic sync: while playing, emits PLAYING
     * once the sync time has advanced by 45 seconds and the playhead has moved forward.
     */
    fun diffReports(before: Snapshot, after: Snapshot): List<Report> {
        /**
         * Track changes are checked first, so one tick never yields both STOPPED and a play/pause
         * report. Both ids null counts as no change and ends at the null check below.
         */
        if (before.trackId != after.trackId) {
            val out = ArrayList<Report>(2)
            before.trackId?.let {
                // STOPPED carries the old song's last known playhead.
                out += Report(it, before.positionMs, PlaybackState.STOPPED)
            }
            after.trackId?.let { newId ->
                if (after.isPlaying) out += Report(newId, 0, PlaybackState.STARTING)
            }
            return out
        }
        val id = after.trackId ?: return emptyList()
        if (after.isPlaying && before.isPlaying) {
            // Nothing here sets announcedPlaying, so while it stays false every playing tick emits
            // PLAYING.
            if (!before.announcedPlaying) {
                return listOf(Report(id, after.positionMs, PlaybackState.PLAYING))
            }
            // Same song, both ticks playing → check sync boundary.
            return if (after.lastSyncAtMs - before.lastSyncAtMs >= 45_000L &&
                after.positionMs > before.positionMs) {
                listOf(Report(id, after.positionMs, PlaybackState.PLAYING))
            } else {
                emptyList()
            }
        }
        return when {
            before.isPlaying && !after.isPlaying ->
                listOf(Report(id, after.positionMs, PlaybackState.PAUSED))
            // Resuming the same song reports PLAYING, not STARTING.
            !before.isPlaying && after.isPlaying ->
                listOf(Report(id, after.positionMs, PlaybackState.PLAYING))
            else -> emptyList()
        }
    }
}
