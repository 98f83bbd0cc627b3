package app.renlevo.android.model

/** Watches a playing stream for a position that stops moving. */
object StallWatch {
    enum class Verdict {
        /** Nothing to do (yet). */
        WAIT,

        /** Restart the stream where it stuck. */
        RETRY,

        /** Give the song up and play the next. */
        SKIP,

        /** Nothing follows: pause on the song. */
        GIVE_UP,
    }

    /**
     * A stall is a position that moved less than [flowingMs] for [stallMs] while the song should
     * play. The first [maxRetries] stalls of a load restart the stream; the next one skips the
     * song when another follows, else gives up.
     */
    class Detector(
        private val flowingMs: Long,
        private val stallMs: Long = 8000L,
        private val maxRetries: Int = 2,
    ) {
        private var generation = Long.MIN_VALUE
        private var anchorPositionMs = -1L
        private var stuckSinceMs: Long? = null
        private var retries = 0
        private var paused = false
        private var recoveryPositionMs: Long? = null
        private var flowing = true
        private var lastStuckMs = 0L
        private var lastPositionMs = 0L

        /** Starts over, as for a new song. */
        fun reset() {
            generation = Long.MIN_VALUE
            retries = 0
            paused = false
            recoveryPositionMs = null
            flowing = true
            restartClock()
        }

        fun onPause() {
            paused = true
            restartClock()
        }

        fun onResume() {
            paused = false
            restartClock()
        }

        fun onSeek() = restartClock()

        /** A recovery restarted the stream; it counts as flowing again once it moves [flowingMs]. */
        fun onRecoverySeek() {
            recoveryPositionMs = null
            flowing = false
            restartClock()
        }

        /** False from a recovery seek until the stream has moved on by [flowingMs]. */
        fun isFlowing(): Boolean = flowing

        /**
         * One poll. [watchable] says the song should be playing now; [buffering] holds the clock
         * while the engine says it fills its buffer. A new [loadGeneration] (a new load) forgets
         * earlier retries.
         */
        fun check(
            watchable: Boolean,
            buffering: Boolean,
            loadGeneration: Long,
            positionMs: Long,
            nowMs: Long,
            repeatMode: RepeatMode,
            hasNext: Boolean,
        ): Verdict {
            if (loadGeneration != generation) {
                generation = loadGeneration
                retries = 0
                restartClock()
            }
            lastPositionMs = positionMs
            if (!flowing) {
                val from = recoveryPositionMs ?: positionMs.also { recoveryPositionMs = it }
                if (positionMs - from >= flowingMs) flowing = true
            }
            if (!watchable || paused || buffering) {
                restartClock()
                return Verdict.WAIT
            }
            if (anchorPositionMs < 0L || kotlin.math.abs(positionMs - anchorPositionMs) >= flowingMs) {
                anchorPositionMs = positionMs
                stuckSinceMs = nowMs
                return Verdict.WAIT
            }
            val since = stuckSinceMs ?: nowMs.also { stuckSinceMs = it }
            lastStuckMs = nowMs - since
            if (lastStuckMs < stallMs) return Verdict.WAIT
            restartClock()
            return when {
                retries < maxRetries -> {
                    retries++
                    Verdict.RETRY
                }
                hasNext && repeatMode != RepeatMode.ONE -> Verdict.SKIP
                else -> Verdict.GIVE_UP
            }
        }

        /** A log line for the verdict just given about [trackId]. */
        fun describe(trackId: String): String =
            "[STALL] $trackId: position stuck at ${lastPositionMs}ms for ${lastStuckMs}ms (restart $retries of $maxRetries)"

        private fun restartClock() {
            anchorPositionMs = -1L
            stuckSinceMs = null
        }
    }
}
