package app.renlevo.android.model

/** Repeat setting of the play queue: off, the whole queue, or the current track. */
enum class RepeatMode {
    OFF,
    ALL,
    ONE;

    companion object {
        /** A new queue does not repeat. */
        fun default(): RepeatMode = OFF
    }
}
