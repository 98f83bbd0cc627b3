package app.renlevo.android.model

/** What happens when the last song of the queue ends. */
object QueueEndPolicy {
    enum class Action {
        /** Keep the queue and rest on its last song. */
        REST,

        /** Stop and clear the queue. */
        STOP,
    }

    fun onQueueEnd(stopAtEndOfQueue: Boolean): Action = if (stopAtEndOfQueue) Action.STOP else Action.REST

    /** Auto-mix gets the chance to extend the queue at its end; never for radio. */
    fun shouldAutoMix(autoMixOn: Boolean, atQueueEnd: Boolean, isRadio: Boolean): Boolean =
        autoMixOn && atQueueEnd && !isRadio
}
