package app.renlevo.android.model

/**
 * Ways back into a song whose stream broke off, tried in order: the untouched file from the
 * server, a transcode started at the lost position, then a complete local copy. When all fail the
 * song is held and retried, at most [MAX_HOLD_ROUNDS] times.
 */
object RecoveryLadder {
    const val MAX_HOLD_ROUNDS = 8

    enum class Step {
        RAW_SOURCE,
        TRANSCODE_OFFSET,
        SHADOW_FILE,
    }

    /**
     * The step for attempt number [attempts] (0 for the first), or null when none is left. A
     * [localSource] plays from disk, so the network steps cannot help it; the local copy is a
     * step only when [hasShadowCopy].
     */
    fun nextStep(attempts: Int, localSource: Boolean, hasShadowCopy: Boolean): Step? {
        val steps = buildList {
            if (!localSource) {
                add(Step.RAW_SOURCE)
                add(Step.TRANSCODE_OFFSET)
            }
            if (hasShadowCopy) add(Step.SHADOW_FILE)
        }
        return steps.getOrNull(attempts)
    }

    /** True while another hold round is allowed after [holdRounds] rounds. */
    fun canHold(holdRounds: Int): Boolean = holdRounds < MAX_HOLD_ROUNDS
}
