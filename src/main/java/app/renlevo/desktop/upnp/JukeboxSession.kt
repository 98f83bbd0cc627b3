package app.renlevo.desktop.upnp

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.JukeboxAction
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.PlaybackController
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The player's output while the server's jukebox plays: the server plays the queue through its own
 * speakers. Starting a track hands the server the queue (when it changed) and skips to the track;
 * pause, play, seek and volume become jukebox commands, sent one at a time off the caller's thread,
 * and the caller sees their effect at once. A status read every [pollMs] follows the server: when
 * it moves on to the next song by itself the player's cursor follows, when it stops after the last
 * one the player moves on, and a server that stops answering ends the session through [onFailed].
 */
class JukeboxSession(
    private val scope: CoroutineScope,
    /** The client of the server signed in to; null while signed out. */
    private val client: () -> SubsonicClient?,
    /** The player's queue as it stands. */
    private val queue: () -> CastSession.QueueView,
    /** The server moved on to the track at this queue position by itself: the player's cursor follows. */
    private val onFollow: (Int) -> Unit,
    /** The server stopped after the last track it was given: the player moves on. */
    private val onTrackEnded: () -> Unit,
    /** The jukebox cannot go on; the message says why, and playback goes back to this computer. */
    private val onFailed: (String) -> Unit,
    /** The jukebox's volume, 0 to 1, each time the server reports it. */
    private val onGain: (Float) -> Unit = {},
    private val pollMs: Long = 1000,
    private val log: (String) -> Unit = ::println,
) : PlaybackController.PlaybackSession {
    /** Commands and polls, each run to its end before the next, in the order they were made. */
    private val work = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    /** A poll waits in [work]; no second one is queued behind it. */
    private val pollQueued = AtomicBoolean(false)

    /** Commands made and not yet sent; polls do not overrule what the caller just asked for. */
    private val pending = AtomicInteger(0)

    /** The latest volume asked for, until it is sent. */
    private val gainLevel = AtomicReference<Float?>(null)

    private var pollJob: Job? = null

    /** False once the session ended or failed. */
    @Volatile private var open = true

    @Volatile private var playing = false

    @Volatile private var positionMs = 0L

    /** When [positionMs] was taken, on the monotonic clock. */
    @Volatile private var positionAt = now()

    @Volatile private var durationMs = 0L

    init {
        scope.launch(Dispatchers.IO) { for (job in work) job() }
    }

    /** The server's playlist position of the track playing. */
    @Volatile private var index = -1

    // Read and written only in [work].
    /** The track ids the server was given, in its order. */
    private var sentIds: List<String> = emptyList()
    private var silentPolls = 0

    override fun start(track: Track) {
        if (!open) return
        val view = queue()
        val at = view.index.takeIf { view.tracks.getOrNull(it)?.id == track.id } ?: view.tracks.indexOfFirst { it.id == track.id }
        val ids = view.tracks.map { it.id }
        playing = true
        setPosition(0L)
        durationMs = (track.duration ?: 0) * 1000L
        index = at
        send { api ->
            if (at < 0) return@send fail("\"${track.title}\" is not in the queue the jukebox plays.")
            if (ids != sentIds) {
                api.jukeboxControl(JukeboxAction.SET, ids) ?: return@send fail(NO_ANSWER)
                sentIds = ids
            }
            api.jukeboxControl(JukeboxAction.SKIP, trackIndex = at, positionSeconds = 0) ?: return@send fail(NO_ANSWER)
            api.startJukeboxWithRetry() ?: return@send fail(NO_ANSWER)
            log("[jukebox] playing \"${track.title}\" on the server")
        }
        ensurePolling()
    }

    override fun togglePlayPause() {
        if (!open) return
        val resume = !playing
        setPosition(currentPositionMs())
        playing = resume
        send { api ->
            val state = if (resume) api.startJukeboxWithRetry() else api.jukeboxControl(JukeboxAction.STOP)
            if (state == null) log("[jukebox] ${if (resume) "start" else "stop"} failed")
        }
    }

    override fun seekTo(positionMs: Long) {
        if (!open) return
        val target = positionMs.coerceAtLeast(0L)
        setPosition(target)
        send { api ->
            api.jukeboxControl(JukeboxAction.SKIP, trackIndex = index, positionSeconds = (target / 1000).toInt())
                ?: log("[jukebox] seek failed")
        }
    }

    override fun isPlaying(): Boolean = playing

    /** Where the server is in the track: its last reported position, moved on by the time since while it plays. */
    override fun currentPositionMs(): Long {
        val at = if (playing) positionMs + (now() - positionAt) else positionMs
        val duration = durationMs
        return if (duration > 0L) at.coerceAtMost(duration) else at
    }

    override fun durationMs(): Long = durationMs

    /** Sets the jukebox's gain; of several changes made before one is sent, only the last goes. */
    override fun setVolume(volume: Float) {
        if (!open) return
        gainLevel.set(volume.coerceIn(0f, 1f))
        send { api ->
            gainLevel.getAndSet(null)?.let { gain -> api.jukeboxControl(JukeboxAction.SET_GAIN, gain = gain) ?: log("[jukebox] volume failed") }
        }
    }

    override fun canSeek(): Boolean = open && durationMs > 0L

    override fun isControllable(): Boolean = open

    /** Ends the session: polling stops and the server stops playing. Returns where the track was. */
    fun end(): Long {
        val at = currentPositionMs()
        open = false
        playing = false
        pollJob?.cancel()
        work.trySend { client()?.jukeboxControl(JukeboxAction.STOP) }
        work.close()
        log("[jukebox] ended at ${at / 1000} s")
        return at
    }

    private fun send(command: suspend (SubsonicClient) -> Unit) {
        pending.incrementAndGet()
        val queued = work.trySend {
            try {
                if (open) command(client() ?: return@trySend fail("Signed out, so the server's jukebox can't be reached."))
            } finally {
                pending.decrementAndGet()
            }
        }
        if (!queued.isSuccess) pending.decrementAndGet()
    }

    private fun ensurePolling() {
        if (pollJob?.isActive == true) return
        pollJob =
            scope.launch {
                while (isActive && open) {
                    delay(pollMs)
                    if (open && pollQueued.compareAndSet(false, true)) {
                        work.trySend {
                            pollQueued.set(false)
                            if (open) poll()
                        }
                    }
                }
            }
    }

    /** One status read of the server, and what follows from it. */
    private suspend fun poll() {
        val status = client()?.jukeboxControl(JukeboxAction.STATUS)
        if (status == null) {
            silentPolls++
            if (silentPolls >= SILENT_POLLS_LOST) fail("The server's jukebox stopped answering.")
            return
        }
        silentPolls = 0
        // A command waiting to be sent has already set what the caller sees.
        if (pending.get() != 0) return
        onGain(status.gain)
        val serverMs = status.positionSeconds * 1000L
        val view = queue()
        val serverId = sentIds.getOrNull(status.currentIndex)
        if (status.currentIndex != index && serverId != null) {
            // The server moved on by itself; with repeat one it is sent back to the same song.
            if (view.mode == RepeatMode.ONE && index in sentIds.indices) {
                client()?.jukeboxControl(JukeboxAction.SKIP, trackIndex = index, positionSeconds = 0)
                setPosition(0L)
                return
            }
            index = status.currentIndex
            val at = if (view.tracks.getOrNull(index)?.id == serverId) index else view.tracks.indexOfFirst { it.id == serverId }
            durationMs = (view.tracks.getOrNull(at)?.duration ?: 0) * 1000L
            setPosition(serverMs)
            if (at >= 0) onFollow(at)
            return
        }
        when {
            !status.playing && playing -> {
                playing = false
                // Stopped at the start of the last song it was given: it played them all.
                if (status.currentIndex >= sentIds.lastIndex && status.positionSeconds == 0) {
                    setPosition(0L)
                    log("[jukebox] the server came to the end of the queue")
                    onTrackEnded()
                } else {
                    setPosition(serverMs)
                }
            }
            status.playing != playing -> {
                playing = status.playing
                setPosition(serverMs)
            }
            // The server counts whole seconds: its clock is taken only when this one drifted from it.
            abs(currentPositionMs() - serverMs) > DRIFT_MS -> setPosition(serverMs)
        }
    }

    private fun fail(message: String) {
        if (!open) return
        open = false
        playing = false
        pollJob?.cancel()
        log("[jukebox] $message")
        onFailed(message)
    }

    private fun setPosition(ms: Long) {
        positionMs = ms
        positionAt = now()
    }

    private fun now(): Long = System.nanoTime() / 1_000_000

    private companion object {
        const val NO_ANSWER = "The server's jukebox did not answer."

        /** Status reads without an answer after which the jukebox counts as gone. */
        const val SILENT_POLLS_LOST = 5

        /** How far this clock may stray from the server's whole seconds before it is set to them. */
        const val DRIFT_MS = 1500L
    }
}
