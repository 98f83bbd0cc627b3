package app.renlevo.desktop.upnp

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.PlaybackController
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Where playback goes: this computer, a speaker ([CastSession]) or the server's jukebox
 * ([JukeboxSession]). Moving to a speaker or the jukebox carries the current track on there at its
 * position, playing or paused as it was; ending it, by choice or because it failed, brings the
 * track back to this computer at the position it had reached, with the local volume.
 */
class CastOutputs(
    private val scope: CoroutineScope,
    private val playback: PlaybackController,
    /** The client of the server signed in to; null while signed out. */
    private val client: () -> SubsonicClient?,
    /** The URL a speaker fetches a track from; null when the track cannot be streamed. */
    private val streamUrl: (Track) -> String?,
    /** The cover URL sent to a speaker with a track; empty for none. */
    private val coverUrl: (Track) -> String,
    /** The volume this computer plays at. */
    private val localVolume: () -> Float,
    private val pollMs: Long = 1000,
    private val log: (String) -> Unit = ::println,
) {
    /** An output playback can go to. */
    sealed interface Output {
        data object Here : Output

        data class Speaker(val device: CastDevice) : Output

        /** The server's jukebox, [label] naming the server. */
        data class Jukebox(val label: String) : Output
    }

    private val outputFlow = MutableStateFlow<Output>(Output.Here)
    private val activeFlow = MutableStateFlow(false)
    private val errorFlow = MutableStateFlow<String?>(null)
    private val jukeboxLabelFlow = MutableStateFlow<String?>(null)
    private val gainFlow = MutableStateFlow(1f)

    /** Where playback goes now. */
    val output: StateFlow<Output> = outputFlow.asStateFlow()

    /** True while playback is on a speaker or the jukebox. */
    val active: StateFlow<Boolean> = activeFlow.asStateFlow()

    /** Why the last speaker or jukebox stopped, so playback came back here; null while none. */
    val error: StateFlow<String?> = errorFlow.asStateFlow()

    /** The jukebox to offer ("On <server>"); null when the server has none for this user. */
    val jukeboxLabel: StateFlow<String?> = jukeboxLabelFlow.asStateFlow()

    /** The jukebox's volume, 0 to 1, as the server last reported it. */
    val jukeboxGain: StateFlow<Float> = gainFlow.asStateFlow()

    /** The output playing, while one is not this computer. */
    private var session: PlaybackController.PlaybackSession? = null

    /** Asks the server whether it has a jukebox this user may play on. */
    suspend fun refreshJukebox() {
        val api = client()
        jukeboxLabelFlow.value = if (api != null && api.isJukeboxAvailable()) labelFor(api) else null
    }

    /** Plays on [device] from where the current track is. */
    @Synchronized
    fun castTo(device: CastDevice) {
        if ((outputFlow.value as? Output.Speaker)?.device?.id == device.id) return
        lateinit var next: CastSession
        next =
            CastSession(
                device, scope, streamUrl, coverUrl, ::queueView,
                onFollow = playback::cueIndex,
                onTrackEnded = playback::advance,
                onFailed = { message -> failed(next, message) },
                pollMs = pollMs,
                log = log,
            )
        moveTo(next, Output.Speaker(device))
    }

    /** Plays on the server's jukebox, or back here when it already plays there. */
    @Synchronized
    fun toggleJukebox() {
        if (outputFlow.value is Output.Jukebox) return playHere()
        val api = client() ?: return
        lateinit var next: JukeboxSession
        next =
            JukeboxSession(
                scope, client, ::queueView,
                onFollow = playback::cueIndex,
                onTrackEnded = playback::advance,
                onFailed = { message -> failed(next, message) },
                onGain = { gain -> gainFlow.value = gain },
                pollMs = pollMs,
                log = log,
            )
        moveTo(next, Output.Jukebox(jukeboxLabelFlow.value ?: labelFor(api)))
    }

    /** Ends the speaker or jukebox session: the track goes on here from where it was, playing as it was. */
    @Synchronized
    fun playHere() {
        val current = session ?: return
        val playing = current.isPlaying()
        handBack(end(current), playing)
    }

    fun clearError() {
        errorFlow.value = null
    }

    private fun moveTo(next: PlaybackController.PlaybackSession, output: Output) {
        val state = playback.playbackState.value
        val playing = session?.isPlaying() ?: state.isPlaying
        val at = session?.let(::end) ?: playback.livePositionMs()
        session = next
        errorFlow.value = null
        playback.switchOutput(next, at, playing)
        setOutput(output)
    }

    /** [failed] stopped with [message]: playback comes back here, held where it was. */
    @Synchronized
    private fun failed(failed: PlaybackController.PlaybackSession, message: String) {
        if (session !== failed) return
        handBack(end(failed), playing = false)
        errorFlow.value = message
    }

    private fun handBack(positionMs: Long, playing: Boolean) {
        session = null
        playback.switchOutput(null, positionMs, playing)
        playback.setVolume(localVolume())
        setOutput(Output.Here)
    }

    private fun end(session: PlaybackController.PlaybackSession): Long =
        when (session) {
            is CastSession -> session.end()
            is JukeboxSession -> session.end()
            else -> session.currentPositionMs()
        }

    private fun setOutput(output: Output) {
        outputFlow.value = output
        activeFlow.value = output != Output.Here
    }

    private fun queueView(): CastSession.QueueView =
        playback.playbackState.value.let { CastSession.QueueView(it.queue, it.currentIndex, it.repeatMode) }

    private fun labelFor(api: SubsonicClient): String = "On " + (runCatching { URI(api.baseUrl).host }.getOrNull() ?: api.baseUrl)
}
