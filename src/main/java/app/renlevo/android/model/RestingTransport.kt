package app.renlevo.android.model

/** Next and previous while the queue rests on its last song after it ran out. */
object RestingTransport {
    enum class Action {
        /** Start the queue again from its first song. */
        RESTART_FROM_TOP,

        /** Play the last song again. */
        PLAY_LAST_TRACK,

        /** Step as usual. */
        STEP,
    }

    fun onNext(resting: Boolean): Action = if (resting) Action.RESTART_FROM_TOP else Action.STEP

    fun onPrevious(resting: Boolean): Action = if (resting) Action.PLAY_LAST_TRACK else Action.STEP
}
