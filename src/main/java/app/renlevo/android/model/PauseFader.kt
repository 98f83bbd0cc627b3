package app.renlevo.android.model

/**
 * The volume ramp of a fading pause or resume. [gain] scales the user's volume: it falls to 0
 * while fading out, when the engine is to pause, and rises back to 1 while fading in.
 */
class PauseFader {
    enum class Phase { IDLE, FADING_OUT, FADING_IN }

    enum class Action {
        NONE,

        /** The fade-out is over (or cut short): pause the engine now. */
        PAUSE_ENGINE_NOW,

        /** The fade-in reached full volume. */
        REACHED_FULL,
    }

    private var phase = Phase.IDLE
    private var gain = 1.0

    fun phase(): Phase = phase

    fun isRunning(): Boolean = phase != Phase.IDLE

    fun gain(): Float = gain.toFloat()

    /** Starts fading out from the current gain. */
    fun fadeOut() {
        phase = Phase.FADING_OUT
    }

    /** Starts fading in: from silence after a pause, from the current gain when a fade-out is turned back. */
    fun fadeIn() {
        if (phase == Phase.IDLE) gain = 0.0
        phase = Phase.FADING_IN
    }

    /**
     * Moves the fade on by [elapsedSeconds] of a [fadeSeconds] ramp. A fade-in waits while
     * nothing is [playing], so it does not run out while the stream is still silent.
     */
    fun tick(elapsedSeconds: Double, fadeSeconds: Double, playing: Boolean): Action {
        val step = elapsedSeconds / fadeSeconds.coerceAtLeast(0.01)
        return when (phase) {
            Phase.IDLE -> Action.NONE
            Phase.FADING_OUT -> {
                gain -= step
                if (gain <= 0.0) finish() else Action.NONE
            }
            Phase.FADING_IN -> {
                if (!playing) return Action.NONE
                gain += step
                if (gain >= 1.0) finish() else Action.NONE
            }
        }
    }

    /** Ends a running fade at once as if it had run out. */
    fun complete(): Action = finish()

    /** Drops a running fade: a fade-out still pauses the engine, a fade-in just stops at full volume. */
    fun abort(): Action {
        val action = if (phase == Phase.FADING_OUT) Action.PAUSE_ENGINE_NOW else Action.NONE
        phase = Phase.IDLE
        gain = 1.0
        return action
    }

    /** A new stream starts: a fade-out has nothing left to fade, a fade-in carries on into it. */
    fun reset() {
        if (phase == Phase.FADING_OUT) {
            phase = Phase.IDLE
            gain = 1.0
        }
    }

    private fun finish(): Action {
        val action = when (phase) {
            Phase.IDLE -> Action.NONE
            Phase.FADING_OUT -> Action.PAUSE_ENGINE_NOW
            Phase.FADING_IN -> Action.REACHED_FULL
        }
        phase = Phase.IDLE
        // The engine pauses on the silent end of a fade-out, so the volume can return to full for the next resume.
        gain = 1.0
        return action
    }
}
