package app.renlevo.desktop.upnp

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.model.NotifyMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.dlna.TransportState
import app.renlevo.desktop.player.PlaybackController
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The player's output while a speaker plays: the remote output [PlaybackController] hands its
 * commands to. Commands go to the renderer one at a time, off the caller's thread, and the caller
 * sees their effect at once; a poll every [pollMs] reads the renderer back, keeps its next-track
 * slot filled through [PlaybackQueue], and follows it when it moves on by itself. A speaker that
 * refuses a song or stops answering ends the session through [onFailed].
 */
class CastSession(
    val device: CastDevice,
    private val scope: CoroutineScope,
    /** The URL the renderer fetches a track from; null when the track cannot be streamed. */
    private val streamUrl: (Track) -> String?,
    /** The cover URL sent with a track; empty for none. */
    private val coverUrl: (Track) -> String,
    /** The player's queue as it stands. */
    private val queue: () -> QueueView,
    /** The renderer moved on to the track at this queue position by itself: the player's cursor follows, without starting it. */
    private val onFollow: (Int) -> Unit,
    /** The renderer came to the end of a track with nothing handed after it: the player moves on. */
    private val onTrackEnded: () -> Unit,
    /** The speaker cannot go on; the message says why, and playback goes back to this computer. */
    private val onFailed: (String) -> Unit,
    private val client: AvTransportClient = AvTransportClient(),
    private val pollMs: Long = 1000,
    private val log: (String) -> Unit = ::println,
) : PlaybackController.PlaybackSession {
    /** The player's queue: its tracks, the position of the current one, and the repeat setting. */
    data class QueueView(val tracks: List<Track>, val index: Int, val mode: NotifyMode)

    /** Commands and polls, one at a time and in the order they were made. */
    private val commands = Dispatchers.IO.limitedParallelism(1)

    private val handoff =
        PlaybackQueue(
            sendNext = { track ->
                streamUrl(track)?.let { url -> PlaybackQueue.Sent(url, client.setNextTrack(device, track, url, coverUrl(track), null)) }
            },
            clearNext = { client.clearNextTrack(device) },
            log = log,
        )

    /** Commands made and not yet sent; polls do not overrule what the caller just asked for. */
    private val pending = AtomicInteger(0)

    /** The latest volume asked for, 0 to 100, until it is sent; -1 when none waits. */
    private val volumeLevel = AtomicInteger(-1)

    private var pollJob: Job? = null

    /** False once the session ended or failed. */
    @Volatile private var open = true

    @Volatile private var playing = false

    @Volatile private var positionMs = 0L

    /** When [positionMs] was taken, on the monotonic clock. */
    @Volatile private var positionAt = now()

    @Volatile private var durationMs = 0L

    // Read and written only on [commands].
    /** The renderer reported PLAYING since the current track was sent. */
    private var sawPlaying = false
    private var lastPlayingMs = 0L
    private var lastUri: String? = null
    private var seeked = false
    private var silentPolls = 0

    override fun start(track: Track) {
        if (!open) return
        playing = true
        setPosition(0L)
        durationMs = (track.duration ?: 0) * 1000L
        send {
            val url = streamUrl(track) ?: return@send fail("\"${track.title}\" cannot be streamed to ${device.name}.")
            handoff.reset()
            sawPlaying = false
            lastPlayingMs = 0L
            lastUri = null
            val result = client.queueTrack(device, track, url, coverUrl(track), null)
            when {
                !result.ok -> fail("${device.name} did not play \"${track.title}\": ${result.error}")
                client.isTransportIdle(device) -> fail("${device.name} took \"${track.title}\" but did not start playing it.")
                else -> log("[cast] playing \"${track.title}\" on ${device.name}")
            }
        }
        ensurePolling()
    }

    override fun togglePlayPause() {
        if (!open) return
        val resume = !playing
        setPosition(currentPositionMs())
        playing = resume
        send {
            val result = if (resume) client.play(device) else client.pause(device)
            if (!result.ok) log("[cast] ${if (resume) "Play" else "Pause"} failed on ${device.name}: ${result.error}")
        }
    }

    override fun seekTo(positionMs: Long) {
        if (!open) return
        val target = positionMs.coerceAtLeast(0L)
        setPosition(target)
        send {
            // The renderer's clock jumps because of this seek, not because it started a track over.
            seeked = true
            val result = client.seek(device, target / 1000.0, absolute = true)
            if (!result.ok) log("[cast] seek failed on ${device.name}: ${result.error}")
        }
    }

    override fun isPlaying(): Boolean = playing

    /** Where the renderer is in the track: its last reported position, moved on by the time since while it plays. */
    override fun currentPositionMs(): Long {
        val at = if (playing) positionMs + (now() - positionAt) else positionMs
        val duration = durationMs
        return if (duration > 0L) at.coerceAtMost(duration) else at
    }

    override fun durationMs(): Long = durationMs

    /** Sets the renderer's volume; of several changes made before one is sent, only the last goes. */
    override fun setVolume(volume: Float) {
        if (!open) return
        volumeLevel.set((volume.coerceIn(0f, 1f) * 100).roundToInt())
        send {
            val level = volumeLevel.getAndSet(-1)
            if (level >= 0) {
                val result = client.setVolume(device, level)
                if (!result.ok) log("[cast] volume failed on ${device.name}: ${result.error}")
            }
        }
    }

    override fun canSeek(): Boolean = open && durationMs > 0L

    override fun isControllable(): Boolean = open

    /**
     * Ends the session: polling stops and the renderer is told to stop. Returns where the track
     * was, for this computer to go on from there.
     */
    fun end(): Long {
        val at = currentPositionMs()
        open = false
        playing = false
        pollJob?.cancel()
        scope.launch(commands) { client.stop(device) }
        log("[cast] ended on ${device.name} at ${at / 1000} s")
        return at
    }

    private fun send(command: () -> Unit) {
        pending.incrementAndGet()
        scope.launch(commands) {
            try {
                if (open) command()
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    private fun ensurePolling() {
        if (pollJob?.isActive == true) return
        pollJob =
            scope.launch(commands) {
                while (isActive && open) {
                    delay(pollMs)
                    if (open) poll()
                }
            }
    }

    /** One reading of the renderer, and what follows from it. */
    private fun poll() {
        val info = client.getTransportInfo(device)
        if (info == null) {
            silentPolls++
            if (silentPolls >= SILENT_POLLS_LOST) fail("${device.name} stopped answering.")
            return
        }
        silentPolls = 0
        val position = client.getPositionInfo(device)
        val uri = client.getTrackUri(device)
        val view = queue()
        // A command waiting to be sent has already set what the caller sees.
        val settled = pending.get() == 0
        val wasSeek = seeked
        seeked = false
        when (info.transportState) {
            TransportState.PLAYING -> {
                sawPlaying = true
                val at = position?.positionMs
                // A renderer on the same URI whose clock went back to the start played the handed
                // track: some report the URI they started with for the whole session.
                val restarted = !wasSeek && at != null && uri != null && uri == lastUri &&
                    at < RESTART_NEAR_START_MS && lastPlayingMs - at > RESTART_DROP_MS
                val moved =
                    if (restarted) {
                        handoff.onClockRestarted(uri, view.tracks, view.index, view.mode)
                    } else {
                        handoff.onPoll(uri, view.tracks, view.index, view.mode)
                    }
                lastUri = uri
                if (moved != null) {
                    follow(moved, view)
                    return
                }
                if (at != null) lastPlayingMs = at
                position?.durationMs?.takeIf { it > 0L }?.let { durationMs = it }
                if (settled) {
                    playing = true
                    at?.let { setPosition(it) }
                }
            }
            TransportState.PAUSED_PLAYBACK -> {
                if (settled) {
                    playing = false
                    position?.positionMs?.let { setPosition(it) }
                }
            }
            TransportState.STOPPED, TransportState.NO_MEDIA_PRESENT -> {
                if (!sawPlaying || !settled) return
                // Stopped on the handed track: it moved there and stopped, so it is started again.
                handoff.onStoppedPoll(uri, view.tracks, view.index, view.mode)?.let { moved ->
                    follow(moved, view)
                    client.play(device)
                    return
                }
                sawPlaying = false
                playing = false
                val duration = durationMs
                if (duration <= 0L || lastPlayingMs >= duration - (2 * pollMs + 1000L)) {
                    setPosition(0L)
                    log("[cast] ${device.name} came to the end of the track")
                    onTrackEnded()
                } else {
                    setPosition(lastPlayingMs)
                    log("[cast] ${device.name} was stopped on the device")
                }
            }
            else -> Unit
        }
    }

    /** The renderer is on the queue's track at [index]: the player follows, and the clock starts over. */
    private fun follow(index: Int, view: QueueView) {
        onFollow(index)
        durationMs = (view.tracks.getOrNull(index)?.duration ?: 0) * 1000L
        lastPlayingMs = 0L
        setPosition(0L)
    }

    private fun fail(message: String) {
        if (!open) return
        open = false
        playing = false
        pollJob?.cancel()
        log("[cast] $message")
        onFailed(message)
    }

    private fun setPosition(ms: Long) {
        positionMs = ms
        positionAt = now()
    }

    private fun now(): Long = System.nanoTime() / 1_000_000

    private companion object {
        /** Polls without an answer after which the speaker counts as gone. */
        const val SILENT_POLLS_LOST = 5

        /** A clock read this close to the start of a track may have started over. */
        const val RESTART_NEAR_START_MS = 5_000L

        /** How far back the clock must have gone to count as a new start. */
        const val RESTART_DROP_MS = 10_000L
    }
}
