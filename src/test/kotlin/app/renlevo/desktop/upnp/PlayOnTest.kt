/*
 * Drives the player's remote outputs end to end: a server-side jukebox, a UPnP speaker and the
 * handing of a track back to local playback. The fake jukebox answers every Subsonic jukebox call
 * from a MockWebServer, keeps the state the session reads back and logs each command as a string
 * the tests compare. Each test builds a session or `CastOutputs`, then changes that state from the
 * test thread and waits with `until` for the player to react. The speaker test needs `python3` to
 * run a UPnP renderer script, and is skipped when it cannot start.
 */
package app.renlevo.desktop.upnp

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.CastDevice2
import app.renlevo.android.api.cast.CastDeviceNames
import app.renlevo.android.api.cast.SavedSpeaker
import app.renlevo.android.model.FeatureFlags
import app.renlevo.android.model.FeatureKind
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.PlaybackController
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.jupiter.api.Assumptions.assumeTrue

class PlayOnTest {
    /**
     * The scope is cancelled in `stop`, which ends the poll loops that sessions and outputs start
     * on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val jukebox = FakeJukebox()
    /**
     * The server is started while the field is set, so `client` below can take its URL;
     * `FakeJukebox` answers every request.
     */
    private val server = MockWebServer().apply { dispatcher = jukebox; start() }
    /**
     * A 10 ms retry delay keeps the retries short when the jukebox stops answering.
     */
    private val client = SubsonicClient(ServerConfig(server.url("/").toString(), "ann", "secret"), OkHttpClient(), retryDelayMs = 10)
    /**
     * A fresh temp folder holds the WAV files `tone` writes, and `stop` deletes it.
     */
    private val dir: File = Files.createTempDirectory("renlevo-playon").toFile()

    @AfterTest
    fun stop() {
        // Cancelling first stops polling before the server goes away, so a poll does not land on a
        // closed server.
        scope.cancel()
        server.shutdown()
        dir.deleteRecursively()
    }

    /** The server's jukebox as a stand-in keeps it: the playlist, where it is, whether it plays, its gain. */
    private class FakeJukebox : Dispatcher() {
        /**
         * Synchronized, because the server thread appends while the test thread reads `size` and
         * `last()`.
         */
        val commands: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Each field is written by the test thread and read by the server thread, so each is
         * volatile.
         */
        @Volatile var ids = listOf<String>()
        /**
         * `-1` means no playlist yet; a `set` moves it to `0`.
         */
        @Volatile var index = -1
        @Volatile var playing = false
        @Volatile var gain = 0.5f
        @Volatile var position = 0
        /**
         * Turned off to make each reply a 503, so the client sees a jukebox that no longer
         * answers.
         */
        @Volatile var answering = true

        /**
         * Serialized so a `skip` that writes both index and position is never seen half done by a
         * concurrent status call.
         */
        @Synchronized
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (!answering) return MockResponse().setResponseCode(503)
            val url = request.requestUrl!!
            val action = url.queryParameter("action")!!
            when (action) {
                "set" -> { ids = url.queryParameterValues("id").filterNotNull(); index = 0; position = 0 }
                "skip" -> { index = url.queryParameter("index")!!.toInt(); position = url.queryParameter("offset")!!.toInt() }
                "start" -> playing = true
                "stop" -> playing = false
                "setGain" -> gain = url.queryParameter("gain")!!.toFloat()
            }
            // Status polls are left out, so the log holds only commands; e.g.
            // `skip&index=1&offset=42` is logged as "skip 1 42", while `set` logs just "set"
            // because its ids are not joined.
            if (action != "status") commands += listOfNotNull(action, url.queryParameter("index"), url.queryParameter("offset"), url.queryParameter("gain")).joinToString(" ")
            // Every reply carries the current state, so any call, not just `status`, shows the
            // session where the jukebox stands.
            return MockResponse().setBody(
                """{"subsonic-response":{"status":"ok","version":"1.16.1","jukeboxStatus":{"currentIndex":$index,"playing":$playing,"gain":$gain,"position":$position}}}""",
            )
        }
    }

    /**
     * Polls `check` every 20 ms until it holds, or fails after `ms` with the command log, which
     * shows what the jukebox did get.
     */
    private fun until(what: String, ms: Long = 5000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!check()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; jukebox: ${jukebox.commands}")
            Thread.sleep(20)
        }
    }

    @Test
    fun theJukeboxPlaysTheQueueFollowsTheServerAndEndsWhenItStopsAnswering() {
        val tracks = listOf("a", "b", "c").map { Track(id = it, title = it, duration = 100) }
        var mode = RepeatMode.OFF
        val followed = mutableListOf<Int>()
        var ended = 0
        var failure: String? = null
        // The queue view shows the last followed index, or 1 before any follow, with the current
        // repeat mode, so what the server does can be compared against what the player shows.
        val session = JukeboxSession(
            scope, { client }, { CastSession.QueueView(tracks, followed.lastOrNull() ?: 1, mode) },
            onFollow = { followed += it }, onTrackEnded = { ended++ }, onFailed = { failure = it }, pollMs = 30, log = {},
        )
        // The queue is handed over once, then the server skips to the track and starts.
        session.start(tracks[1])
        // A pause followed by a play yields "stop" then "start"; the assert checks that
        // `isPlaying` changes before the jukebox answers.
        session.togglePlayPause()
        assertFalse(session.isPlaying(), "a pause shows at once")
        session.togglePlayPause()
        // 42,500 ms goes out as an offset of 42, so the jukebox gets whole seconds with the
        // fraction dropped.
        session.seekTo(42_500)
        session.setVolume(0.25f)
        // Waits for all seven, since the commands reach the jukebox on the session's scope and not
        // in the caller's thread.
        until("the commands") { jukebox.commands.size == 7 }
        assertEquals(listOf("set", "skip 1 0", "start", "stop", "start", "skip 1 42", "setGain 0.25"), jukebox.commands)
        assertEquals(listOf("a", "b", "c"), jukebox.ids)

        // The server moves on by itself: the player follows; with repeat one it is sent back.
        jukebox.index = 2
        // With the jukebox at index 2 on its own, the session reports 2 through `onFollow`.
        until("the follow") { followed == listOf(2) }
        mode = RepeatMode.ONE
        jukebox.index = 1
        // With repeat one, a move from 2 to 1 is undone with "skip 2 0" and is not reported as a
        // follow.
        until("the skip back") { jukebox.commands.last() == "skip 2 0" }
        assertEquals(listOf(2), followed)
        // Stopped at the start of the last song: the queue played out, the player moves on.
        jukebox.index = 2
        jukebox.position = 0
        jukebox.playing = false
        // The three conditions together, last index, position 0 and not playing, are what
        // `onTrackEnded` needs here.
        until("the end") { ended == 1 }
        // The same queue is not handed over again.
        session.start(tracks[0])
        // Only "start" is sent, and the `set` count below shows the same three ids are not sent
        // again.
        until("the restart") { jukebox.commands.last() == "start" }
        assertEquals(1, jukebox.commands.count { it == "set" })

        jukebox.answering = false
        // With every reply a 503, the session gives up after its retries and calls `onFailed` with
        // the message below.
        until("the failure") { failure != null }
        assertEquals("The server's jukebox stopped answering.", failure)
        assertFalse(session.isControllable())
    }

    @Test
    fun endingTheJukeboxBringsTheTrackBackHereAtItsPosition() {
        val track = tone("a", 30)
        val playback = PlaybackController(scope, { "file://" + File(dir, "${it.id}.wav").absolutePath })
        try {
            // Outputs get the jukebox client, no speaker URL, an empty string and a local volume
            // of 0.8, which is checked below after the handback.
            val outputs = CastOutputs(scope, playback, { client }, { null }, { "" }, { 0.8f }, pollMs = 50, log = {})
            // The local queue starts at 6,000 ms, so the jukebox handover must carry a nonzero
            // offset.
            playback.startQueue(listOf(track), 0, 6_000L)
            until("playing here") { playback.refreshState(); playback.playbackState.value.let { it.isPlaying && it.positionMs >= 6_000L } }

            // The jukebox takes the track on where it was here.
            outputs.toggleJukebox()
            assertIs<CastOutputs.Output.Jukebox>(outputs.output.value)
            // A `skip 0` with a nonzero offset shows the jukebox took over at the local position,
            // not at the start of the track.
            until("the jukebox playing") { jukebox.playing && jukebox.commands.any { it.startsWith("skip 0 ") && it != "skip 0 0" } }
            assertTrue(jukebox.position >= 6, "skipped to ${jukebox.position} s")
            jukebox.position = 20
            // The jukebox reports 20 s, and the player's live position follows it as 20,000 ms.
            until("the server's clock") { playback.livePositionMs() >= 20_000L }

            // Back here: the local engine goes on from the server's position, at the local volume.
            outputs.playHere()
            assertEquals(CastOutputs.Output.Here, outputs.output.value)
            // Handing the track back stops the jukebox before local playback resumes.
            until("the stop") { jukebox.commands.last() == "stop" }
            until("playing here again") { playback.refreshState(); playback.playbackState.value.let { it.isPlaying && it.positionMs >= 20_000L } }
            // The local volume comes back as the 0.8 the outputs were given, not the jukebox gain.
            assertEquals(0.8f, playback.volumeStateFlow().value)

            // A jukebox that stops answering hands the track back, held, and says why.
            outputs.toggleJukebox()
            until("the jukebox again") { jukebox.playing }
            jukebox.answering = false
            // When the jukebox stops answering, `CastOutputs` sets an error and returns to `Here`.
            until("the failure") { outputs.error.value != null }
            assertEquals(CastOutputs.Output.Here, outputs.output.value)
            // The engine opens the track and holds it; a play pressed while it opens is undone by the hold.
            Thread.sleep(500)
            until("held here") { playback.refreshState(); playback.playbackState.value.let { !it.isPlaying && !it.isBuffering } }
            playback.togglePlay(withFade = false)
            until("going on here") { playback.refreshState(); playback.playbackState.value.let { it.isPlaying && it.positionMs >= 20_000L } }
        } finally {
            playback.release()
        }
    }

    @Test
    fun aSpeakerPlaysTheQueueFollowsItToTheNextSongAndHandsItBackHere() {
        assumeTrue(runCatching { ProcessBuilder("python3", "--version").start().waitFor() == 0 }.getOrDefault(false), "python3 runs the stand-in renderer")
        // A free port is taken by opening and closing a socket, then handed to the renderer
        // script.
        val port = ServerSocket(0).use { it.localPort }
        val renderer = ProcessBuilder("python3", "stubs/upnp_renderer.py", "--port", "$port", "--name", "Test Speaker", "--quiet")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Track "a" lasts 6 s, so the speaker reaches the end of it and moves to "b" within the 15
        // s wait below.
        val tracks = listOf(tone("a", 6), tone("b", 30))
        val media = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(File(dir, request.path!!.trimStart('/')).readBytes()))
            }
            start()
        }
        val playback = PlaybackController(scope, { "file://" + File(dir, "${it.id}.wav").absolutePath })
        try {
            val speaker = AvTransportClient(verifyMs = 0)
            lateinit var device: CastDevice
            // Retries the description until the renderer process is up and answering.
            until("the stand-in renderer") { SsdpDiscovery().describe("http://127.0.0.1:$port/description.xml")?.also { device = it } != null }
            val outputs = CastOutputs(scope, playback, { client }, { media.url("/${it.id}.wav").toString() }, { "" }, { 0.8f }, pollMs = 50, log = {})
            playback.startQueue(tracks, 0, 0L)
            until("playing here") { playback.refreshState(); playback.playbackState.value.isPlaying }

            outputs.castTo(device)
            assertEquals(CastOutputs.Output.Speaker(device), outputs.output.value)
            until("the speaker playing the first song") { speaker.getTrackUri(device) == media.url("/a.wav").toString() }
            // The speaker goes on to the song handed after it, and the player's queue follows it.
            until("the follow", ms = 15_000) { playback.playbackState.value.currentIndex == 1 }
            assertEquals(media.url("/b.wav").toString(), speaker.getTrackUri(device))

            outputs.playHere()
            assertEquals(CastOutputs.Output.Here, outputs.output.value)
            until("the speaker stopped") { speaker.getTransportInfo(device)?.isStopped == true }
            // After the handback, local playback goes on at the speaker's song, index 1, and not
            // at the first song.
            until("playing here again") { playback.refreshState(); playback.playbackState.value.let { it.isPlaying && it.currentIndex == 1 } }
        } finally {
            // The renderer and media server are stopped even when an assert fails, so no process
            // is left running.
            playback.release()
            renderer.destroy()
            media.shutdown()
        }
    }

    @Test
    fun thePickerListsSavedSpeakersTheSearchMissedAndTheGateKeepsSpeakersAndJukeboxLocked() {
        val found = listOf(CastDevice("http://a/d.xml", "uuid:a", "Living Room", "A1", "http://a/avt"), CastDevice("http://b/d.xml", "uuid:b", "Den", "B1", "http://b/avt"))
        val saved = listOf(SavedSpeaker("uuid:a", "Living Room", "http://a/d.xml", "Kitchen"), SavedSpeaker("uuid:c", "Porch", "http://c/d.xml", " "))
        // Only the saved speaker the search did not find is added, so "uuid:a", found and saved,
        // is not listed twice.
        assertEquals(listOf("uuid:c"), CastDevice2.mergeSpeakers(saved, found).map { it.udn })
        // The saved name "Kitchen" replaces "Living Room" for "uuid:a"; "Den" is not saved; the
        // blank saved name for "uuid:c" falls back to "Porch".
        assertEquals(listOf("Kitchen", "Den", "Porch"), (found.map { it.udn to it.name } + ("uuid:c" to "Porch")).map { (udn, name) -> CastDeviceNames.displayName(udn, name, saved) })

        // Nothing in this build makes a copy premium: both rows stay locked.
        for (kind in FeatureKind.entries) {
            // Checked for every `FeatureKind`: no kind is enabled without premium, and each is
            // enabled with it.
            assertFalse(FeatureFlags.isEnabled(kind, isPremium = false))
            assertTrue(FeatureFlags.isEnabled(kind, isPremium = true))
        }
    }

    /** A mono 8 kHz tone of [seconds], as the track [id] with that length. */
    private fun tone(id: String, seconds: Int): Track {
        val rate = 8000f
        val samples = (rate * seconds).toInt()
        // Each sample's low byte is 0 and its high byte counts 0 to 31 over and over, a ramp that
        // repeats every 32 samples; e.g. 30 s gives 240,000 samples and 480,000 bytes.
        val pcm = ByteArray(samples * 2) { i -> if (i % 2 == 1) ((i / 2) % 32).toByte() else 0 }
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(rate, 16, 1, true, false), samples.toLong()), AudioFileFormat.Type.WAVE, File(dir, "$id.wav"))
        return Track(id = id, title = "Tone $id", duration = seconds)
    }
}
