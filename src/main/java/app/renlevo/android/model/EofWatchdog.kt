package app.renlevo.android.model

/**
 * Ends a song whose stream reached its end without the engine saying so: the position sits
 * within [Tracker.graceMs] of the expected end and has not moved for [Tracker.graceMs].
 */
object EofWatchdog {
    /**
     * One reading: the engine's length when known, its position, and whether the stream is the
     * untouched file (whose measured length can be trusted over the catalogue's).
     */
    data class Sample(val durationMs: Long?, val positionMs: Long, val rawStream: Boolean) {
        companion object {
            fun describe(trackId: String, graceMs: Long, positionMs: Long, endedAtMs: Long, sample: Sample): String =
                "[EOF_WATCHDOG] $trackId sat at ${positionMs}ms of ${sample.durationMs ?: "?"}ms since $endedAtMs " +
                    "with no end event for ${graceMs}ms, ending it"
        }
    }

    class Tracker(private val graceMs: Long = 3000L) {
        private var generation = Long.MIN_VALUE
        private var lastPositionMs = -1L
        private var stillSinceMs = 0L
        private var fired = false

        fun reset() {
            generation = Long.MIN_VALUE
            lastPositionMs = -1L
            fired = false
        }

        /**
         * One poll of the stream of [playGeneration]. [expectedMs] is the catalogue length of what
         * the stream carries. Returns the time the position stopped when the song is to be ended
         * now (once per stream), else null.
         */
        fun check(active: Boolean, playGeneration: Long, positionMs: Long, sample: Sample, expectedMs: Long?, nowMs: Long): Long? {
            if (!active) {
                reset()
                return null
            }
            if (playGeneration != generation) {
                reset()
                generation = playGeneration
            }
            if (positionMs != lastPositionMs) {
                lastPositionMs = positionMs
                stillSinceMs = nowMs
                return null
            }
            if (fired) return null
            val endMs = (if (sample.rawStream) sample.durationMs ?: expectedMs else expectedMs ?: sample.durationMs)
                ?.takeIf { it > 0L } ?: return null
            if (endMs - positionMs > graceMs || nowMs - stillSinceMs < graceMs) return null
            fired = true
            return stillSinceMs
        }
    }
}
