package app.renlevo.android.model

/** The sleep timer that pauses playback at the end of the current song. */
object SleepTimer {
    enum class Mode {
        OFF,

        /** Pause once the song playing now ends. */
        END_OF_TRACK,
    }

    /** Where the song that just ended stands in the queue. */
    enum class QueuePosition {
        /** Another song follows (or the queue wraps round). */
        HAS_NEXT,

        /** Repeat-one plays the same song again. */
        REPEAT_ONE,

        /** It was the last song. */
        LAST,
    }

    /** What follows the end of a song. */
    enum class Outcome {
        /** The next song is loaded and held paused. */
        NEXT_TRACK_PAUSED,

        /** The same song is loaded again and held paused (repeat-one). */
        SAME_TRACK_PAUSED,

        /** Play on as usual. */
        PLAY_ON,

        /** The queue ran out; its end policy applies. */
        QUEUE_ENDED,
    }

    /** The arm state of the timer; [onArmedChanged] hears every change. */
    class Controller(private val onArmedChanged: (Boolean) -> Unit) {
        @Volatile
        private var mode = Mode.OFF

        fun arm() = set(Mode.END_OF_TRACK)

        fun cancel() = set(Mode.OFF)

        fun isArmed(): Boolean = mode != Mode.OFF

        /**
         * The mode for the song that has just ended. An end-of-track timer fires once: reading it
         * disarms it.
         */
        fun mode(): Mode {
            val current = mode
            if (current == Mode.END_OF_TRACK) set(Mode.OFF)
            return current
        }

        private fun set(value: Mode) {
            if (mode == value) return
            mode = value
            onArmedChanged(value != Mode.OFF)
        }

        companion object {
            fun queuePosition(index: Int, size: Int, repeatOne: Boolean, repeatAll: Boolean): QueuePosition = when {
                repeatOne -> QueuePosition.REPEAT_ONE
                index + 1 < size || (repeatAll && size > 0) -> QueuePosition.HAS_NEXT
                else -> QueuePosition.LAST
            }

            fun outcome(mode: Mode, position: QueuePosition): Outcome = when {
                position == QueuePosition.LAST -> Outcome.QUEUE_ENDED
                mode == Mode.OFF -> Outcome.PLAY_ON
                position == QueuePosition.REPEAT_ONE -> Outcome.SAME_TRACK_PAUSED
                else -> Outcome.NEXT_TRACK_PAUSED
            }
        }
    }
}
