package app.renlevo.desktop.player

import app.renlevo.android.model.StreamFailure

/** Tells a song that finished from a stream that broke off, and a song the server cannot serve. */
object StreamEndClassifier {
    enum class Event {
        END_REACHED,
        ENCOUNTERED_ERROR,
        STOPPED_UNEXPECTED,
    }

    /** An end this far or more before the song's length is a stream that broke off. */
    private const val EARLY_END_MS = 5000L

    /** Unservable songs skipped in a row before playback stops trying. */
    private const val MAX_UNSERVABLE_SKIPS = 3

    /**
     * [event] for song [trackId] at [positionMs] of [durationMs] (0 when unknown). A live stream
     * has nothing to recover. An end well before the length, or a failure after the song had
     * played, is worth recovering; a failure before anything played means the server cannot serve
     * it, unless recovery was already under way.
     */
    fun classify(
        event: Event,
        trackId: String,
        isLive: Boolean,
        url: String?,
        positionMs: Long,
        durationMs: Long,
        duringRecovery: Boolean,
    ): StreamFailure.Verdict {
        val at = "$trackId ${event.name.lowercase()} at ${positionMs}ms of ${durationMs}ms"
        return when {
            isLive || url == null -> StreamFailure.Verdict.Report("not-recoverable", at)
            event == Event.END_REACHED ->
                if (durationMs > 0L && positionMs + EARLY_END_MS < durationMs) StreamFailure.Verdict.Recover
                else StreamFailure.Verdict.Report("ended", at)
            positionMs <= 0L && !duringRecovery -> StreamFailure.Verdict.Report(UNSERVABLE, at)
            else -> StreamFailure.Verdict.Recover
        }
    }

    /**
     * Skip an unservable song when something follows, fewer than [MAX_UNSERVABLE_SKIPS] were
     * skipped in a row, and the server itself is reachable (else every song would fail alike).
     */
    fun shouldSkipUnservable(
        verdict: StreamFailure.Verdict.Report,
        hasNext: Boolean,
        skipsInARow: Int,
        serverUnreachable: Boolean,
    ): Boolean = verdict.reason == UNSERVABLE && hasNext && skipsInARow < MAX_UNSERVABLE_SKIPS && !serverUnreachable

    private const val UNSERVABLE = "unservable"
}
