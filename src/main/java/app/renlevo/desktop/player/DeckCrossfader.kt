package app.renlevo.desktop.player

import app.renlevo.android.model.CoverArtOption
import app.renlevo.android.model.Crossfade
import app.renlevo.android.model.CrossfadeConditions
import app.renlevo.android.model.CrossfadeTiming
import app.renlevo.desktop.player.AudioPlayer.PlaybackHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min

/**
 * Crossfades into the next track on the desktop player.
 *
 * The current track's tail source is opened on a separate deck, aligned with
 * the main player's position, and once it is ready the transport is asked to
 * [advance] while the deck's volume ramps down and the main player's volume
 * (via [setMainVolume]) ramps up along the curve from [CoverArtOption].
 */
class DeckCrossfader(
    private val scope: CoroutineScope,
    /** Reads the shared player state each tick: settings + current track context. */
    private val stateProvider: () -> Tick,
    /** Opens the tail of the current track for a crossfade at the given position and volume. */
    private val openDeck: (tailSource: String, tailStartMs: Long, initialVolume: Float) -> PlaybackHandle?,
    /** Asks the transport to advance to the next track. */
    private val advance: () -> Unit,
    /** Main-player volume setter (0..1). */
    private val setMainVolume: (Float) -> Unit,
    /** Registers/clears the tail source held for the transport. */
    private val holdTailSource: (String?) -> Unit,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    data class Tick(
        val settings: Crossfade,
        val directPlayback: Boolean,
        val trackId: String?,
        val index: Int,
        val hasNextTrack: Boolean,
        val durationMs: Long,
        val positionMs: Long,
        val isPlaying: Boolean,
        val isLiveStream: Boolean,
        val isRepeatOne: Boolean,
        val tailSourceUri: String?,
        val userVolume: Float,
        val isRecoveringStall: Boolean,
        val sleepAtTrackEndArmed: Boolean,
        val trackTitle: String?,
    )

    private var transitioning = false
    // Opened but not yet committed; startFade moves it to activeDeck, so at most one of the two is
    // set.
    private var pendingDeck: PlaybackHandle? = null
    private var activeDeck: PlaybackHandle? = null
    private var fadeJob: Job? = null
    private var volumeJob: Job? = null

    /** Track key we already started/considered a crossfade for (avoid restarting). */
    private var lastKey: String? = null
    /** Track key we already reported a blocked crossfade for (avoid log spam). */
    private var lastWarnedKey: String? = null
    /** Track id the pending crossfade was prepared on; a change means the track moved. */
    private var loadedTrackId: String? = null
    private var startedAtMs = 0L

    val isTransitioning: Boolean get() = transitioning
    /** True while a crossfade is pending (handle prepared) or transitioning. */
    val isBusy: Boolean get() = transitioning || pendingDeck != null

    /** Drive the crossfade state machine; called from the position ticker. */
    fun tick() {
        val s = stateProvider()
        // While busy, tick only watches for teardown and never starts another crossfade.
        if (isBusy) {
            // A track change while busy makes the deck stale: abandon it rather
            // than fade the wrong song in.
            val trackChanged =
                if (transitioning) s.trackId != crossfadeTrackId else s.trackId != loadedTrackId
            // Grace window: right after a crossfade advance, isPlaying may still
            // report false for a tick while the new track starts up. Don't
            // mistake that startup window for a stop and tear down the fade.
            val recentlyStarted = transitioning && nowMs() - startedAtMs < 2000L
            if ((!s.isPlaying && !recentlyStarted) || s.isLiveStream || trackChanged) {
                // Main volume was lowered only once a fade committed, so it is restored only then.
                stopPlayback(unduck = transitioning)
            }
            return
        }
        if (!s.settings.enabled) return
        val trackId = s.trackId ?: return
        // Index plus id, so the same track at another queue position counts as a new crossfade
        // candidate.
        val key = "${s.index}|$trackId"
        val decision = CrossfadeConditions(
            enabled = true,
            directPlayback = s.directPlayback,
            fadeDurationSec = s.settings.seconds,
            durationMs = s.durationMs,
            positionMs = s.positionMs,
            successorAvailable = s.hasNextTrack,
            playlistWrapped = s.hasNextTrack,
            isRepeatOne = s.isRepeatOne,
            isLiveStream = s.isLiveStream,
            tailSourceAvailable = s.tailSourceUri != null,
            isPlaying = s.isPlaying,
            alreadyTriggered = lastKey == key,
            isRecoveringStall = s.isRecoveringStall,
            sleepAtTrackEndArmed = s.sleepAtTrackEndArmed,
            transitionTimeoutMs = 1100L,
        )
        // A blocked crossfade is reported at most once per track, and only when
        // the policy asks for it.
        val blocked = CoverArtOption.blockReason(decision)
        if (blocked != null) {
            if (CoverArtOption.shouldReport(decision, blocked) && lastWarnedKey != key) {
                lastWarnedKey = key
                System.err.println(
                    CoverArtOption.describeBlock(
                        decision,
                        blocked,
                        s.trackTitle ?: trackId,
                    ),
                )
            }
            return
        }
        val tailSource = s.tailSourceUri ?: return
        // Set before opening, so a failed open is not retried for the same track key.
        lastKey = key
        startCrossfade(tailSource, s, fadeDurationSec = Crossfade.from(s.settings.seconds))
    }

    fun setVolume(volume: Float) {
        this.volume = volume.coerceIn(0f, 1f)
    }

    fun cancel() {
        stopPlayback(unduck = transitioning)
    }

    // --- internals ---------------------------------------------------------

    private var crossfadeTrackId: String? = null
    private var volume = 1f

    private fun startCrossfade(tailSource: String, s: Tick, fadeDurationSec: Float) {
        loadedTrackId = s.trackId
        volume = s.userVolume
        // The deck opens at the main player's position at zero volume, so it stays silent until
        // the fade starts.
        val handle = openDeck(tailSource, s.positionMs, 0f) ?: return
        pendingDeck = handle
        val self = handle
        // Register the tail source once the deck is open.
        holdTailSource(tailSource)

        // Wait for the tail deck to become ready, then align it to the
        // main player's position.
        val startedAt = nowMs()
        val deadline = startedAt + CrossfadeTiming.timeoutMs(fadeDurationSec)
        val fadeTailMs = (fadeDurationSec * 1000f).toLong()
        // True when the remaining time fits inside the fade plus 100 ms. For example, with a 6 s
        // fade, a 200000 ms duration and position 194000, the 6000 ms left is within 6100.
        val nearEnd = s.durationMs - s.positionMs <= fadeTailMs + 100L
        fadeJob = scope.launch {
            while (true) {
                // Identity check: once stopPlayback clears pendingDeck or a newer deck replaces
                // it, this coroutine exits without touching shared state.
                if (pendingDeck !== self) return@launch
                when {
                    self.isFailed() -> {
                        stopPlayback(unduck = false); return@launch
                    }
                    self.isReady() -> break
                    (nowMs() + 1000L) > deadline -> {
                        stopPlayback(unduck = false); return@launch
                    }
                }
                delay(20)
            }
            // Anchor for the settle check: the moment the deck became ready.
            var lastCompatibleAt = nowMs()

            val alignment = alignDeck(self, s.positionMs, startedAt) ?: return@launch
            val deckStartMs = nowMs()
            // Wait for the aligned deck to settle before committing; give up
            // when it stalls or the deadline passes.
            while (pendingDeck === self) {
                when {
                    self.isFailed() -> {
                        stopPlayback(unduck = false); return@launch
                    }
                    else -> {
                        val sample = self.positionMs()
                        val moved = self.isReady() &&
                            (sample < 0 || sample > alignment.deckTarget)
                        val reacquired = CrossfadeTiming.isSettled(nowMs() - lastCompatibleAt, nearEnd)
                        when {
                            CrossfadeTiming.canStartFade(moved) && reacquired -> {
                                startFade(self, alignment, fadeDurationSec); return@launch
                            }
                            CrossfadeTiming.hasStalled(moved, nowMs() - deckStartMs) ||
                                nowMs() > deadline -> {
                                stopPlayback(unduck = false); return@launch
                            }
                        }
                    }
                }
                delay(20)
            }
        }
    }

    /** Verify the main player is still playing the same track near the predicted
     * position, seek the deck to match, and hand over a main-position
     * anchor for the final check before the fade. */
    private fun alignDeck(
        self: PlaybackHandle,
        tailStartMs: Long,
        tailStartedAt: Long,
    ): Alignment? {
        if (pendingDeck !== self) {
            // This handle is no longer pendingDeck, so stopPlayback would not close it.
            self.close(); return null
        }
        val latest = stateProvider()
        // The main player should have advanced by the wall time since the deck opened. For
        // example, 180000 plus 400 ms elapsed predicts 180400, and the real position must be
        // within 1000 ms of that.
        val predicted = tailStartMs + (nowMs() - tailStartedAt)
        val mainIsAlive = latest.isPlaying &&
            !latest.isLiveStream &&
            latest.trackId == loadedTrackId &&
            latest.hasNextTrack &&
            abs(latest.positionMs - predicted) < 1000L
        if (!mainIsAlive) {
            stopPlayback(unduck = false); return null
        }
        val target = CrossfadeTiming.deckTarget(latest.positionMs)
        self.seekTo(target)
        return Alignment(deckTarget = target, mainPositionMs = latest.positionMs, atMs = nowMs())
    }

    /** Commit the crossfade: advance to the incoming track immediately, then ramp
     * the main player up and the outgoing deck down together in one loop. */
    private fun startFade(self: PlaybackHandle, alignment: Alignment, fadeDurationSec: Float) {
        if (pendingDeck !== self) {
            // As in alignDeck, a handle that is no longer pending is closed here.
            self.close(); return
        }
        // Last gate before committing the track change: main must still be at
        // the position the deck was aligned to, and a successor must
        // still exist.
        val latest = stateProvider()
        // The same drift check again, measured from the alignment snapshot rather than from the
        // deck open.
        val expectedMainMs = alignment.mainPositionMs +
            (nowMs() - alignment.atMs)
        val mainIsAlive = latest.isPlaying &&
            !latest.isLiveStream &&
            latest.trackId == loadedTrackId &&
            latest.hasNextTrack &&
            abs(latest.positionMs - expectedMainMs) < 1000L
        if (!mainIsAlive) {
            stopPlayback(unduck = false); return
        }
        // The deck is set to the user volume at full gain, and main is muted, just before the
        // track change is committed.
        self.setVolume(CoverArtOption.deckVolume(volume, 1f, 1f))
        setMainVolume(0f)
        // State moves from pending to active before advance(). Clearing pendingDeck ends the
        // settle loop, and the volume ramp checks activeDeck.
        transitioning = true
        pendingDeck = null
        activeDeck = self
        advance()
        // Read after advance(), so this holds the incoming track's id; tick treats any later id
        // change as a stale fade.
        crossfadeTrackId = stateProvider().trackId
        startedAtMs = nowMs()
        // Never fade longer than what remains of the outgoing track.
        val tailMs = (latest.durationMs - latest.positionMs).coerceAtLeast(0L)
        // For example, a 6 s fade with 3200 ms left on the outgoing track ramps over 3.2 s.
        fadeVolume(self, min(fadeDurationSec, tailMs / 1000f))
    }

    private fun fadeVolume(self: PlaybackHandle, fadeDurationSec: Float) {
        // One step per 50 ms, so 3.2 s gives 64 steps. There is always at least one step, so even
        // a zero-length fade reaches the final stopPlayback.
        val steps = (fadeDurationSec * 1000f / 50L).toInt().coerceAtLeast(1)
        volumeJob = scope.launch {
            for (step in 1..steps) {
                delay(50)
                if (activeDeck !== self) return@launch
                val progress = step.toDouble() / steps
                val (outgoing, incoming) = CoverArtOption.equalPowerGains(progress)
                self.setVolume(
                    CoverArtOption.deckVolume(volume, 1f, outgoing.toFloat()),
                )
                setMainVolume(volume * incoming.toFloat())
            }
            // The ramp is done: close the deck and restore the main player to the user volume.
            if (activeDeck === self) stopPlayback(unduck = true)
        }
    }

    // Jobs are cancelled before handles are closed. This path releases the held tail source, and
    // it restores main volume only when asked.
    private fun stopPlayback(unduck: Boolean) {
        fadeJob?.cancel(); fadeJob = null
        volumeJob?.cancel(); volumeJob = null
        pendingDeck?.close(); pendingDeck = null
        activeDeck?.close(); activeDeck = null
        holdTailSource(null)
        if (unduck) setMainVolume(volume)
        transitioning = false
        loadedTrackId = null
        crossfadeTrackId = null
    }

    private data class Alignment(val deckTarget: Long, val mainPositionMs: Long, val atMs: Long)

    companion object
}
