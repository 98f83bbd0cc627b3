/*
 * Drives PlaybackController through real playback of generated WAV tones and checks what its
 * playbackState reports. Each test writes tones into a temporary folder and builds a controller
 * whose resolver turns a track into a file or local HTTP URL. Every controller is registered so
 * tearDown releases it before cancelling the scope and deleting the folder. Playback moves on by
 * itself, so tests poll with await until a condition holds. Covered are queue playback, the
 * previous-song rule, queue editing with repeat and shuffle, radio metadata with a cover lookup,
 * and a missing engine.
 */
package app.renlevo.desktop.player

import app.renlevo.android.api.RadioTrackInfo
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The controller playing WAV tones through the real libVLC (dummy output, see the pom). */
class PlaybackControllerTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dir: File = Files.createTempDirectory("renlevo-player").toFile()
    private val controllers = mutableListOf<PlaybackController>()

    @AfterTest
    fun tearDown() {
        controllers.forEach { it.release() }
        scope.cancel()
        dir.deleteRecursively()
    }

    /** A mono 8 kHz tone of [seconds], as the track [id] with that length. */
    private fun tone(id: String, seconds: Int): Track {
        // Writes 16-bit signed mono PCM at 8 kHz, low byte first to match the format's
        // little-endian flag. A 4 s tone gives 32,000 samples and 64,000 bytes.
        val rate = 8000f
        val samples = (rate * seconds).toInt()
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            // A 440 Hz sine with peak 8000, well inside the 16-bit range.
            val v = (sin(2 * PI * 440 * i / rate) * 8000).toInt()
            pcm[2 * i] = v.toByte()
            pcm[2 * i + 1] = (v shr 8).toByte()
        }
        val format = AudioFormat(rate, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, samples.toLong()), AudioFileFormat.Type.WAVE, File(dir, "$id.wav"))
        return Track(id = id, title = "Tone $id", duration = seconds, albumId = "al")
    }

    /**
     * Each controller is recorded so tearDown can release it even when the test fails.
     */
    private fun controller(resolve: (Track) -> String = { "file://" + File(dir, "${it.id}.wav").absolutePath }) =
        PlaybackController(scope, resolve).also { controllers += it }

    /**
     * Polls every 40 ms, calling refreshState before each read so the condition sees the latest
     * state. It returns the first matching state, or after timeoutMs fails with the last state in
     * the message.
     */
    private fun PlaybackController.await(what: String, timeoutMs: Long = 5000, check: (PlayerState) -> Boolean): PlayerState {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            refreshState()
            val state = playbackState.value
            if (check(state)) return state
            Thread.sleep(40)
        }
        error("timed out waiting for $what; state: ${playbackState.value}")
    }

    @Test
    fun playsPausesResumesAdvancesAndRestsAtTheEnd() {
        val player = controller()
        assertEquals(EngineStatus.Ready, player.playbackState.value.engineStatus)
        player.startQueue(listOf(tone("a", 4), tone("b", 2)))
        player.await("playing a") { it.isPlaying && it.track?.id == "a" }
        player.togglePlay(withFade = false)
        player.await("paused") { it.isPaused && !it.isPlaying }
        player.togglePlay(withFade = false)
        player.await("playing again") { it.isPlaying }
        player.next()
        player.await("playing b") { it.isPlaying && it.currentIndex == 1 }
        // The controller was never told to repeat, so the end of b leaves the queue resting on
        // index 1, not playing.
        val end = player.await("the end of the queue") { it.isEnded }
        assertEquals(1, end.currentIndex)
        assertFalse(end.isPlaying)
    }

    @Test
    fun previousRestartsAfterThreeSecondsAndStepsBackBefore() {
        // Port 0 lets the system pick a free port. The handler serves the tone file named by the
        // request path, with its length as Content-Length.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val file = File(dir, ex.requestURI.path.removePrefix("/"))
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.sendResponseHeaders(200, file.length())
            ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        }
        server.start()
        try {
            val player = controller { "http://127.0.0.1:${server.address.port}/${it.id}.wav" }
            player.startQueue(listOf(tone("a", 8), tone("b", 8)), startIndex = 1)
            player.await("playing b") { it.isPlaying && it.currentIndex == 1 }
            // Near the start of b, rewindOrStepBack moves back to a.
            player.rewindOrStepBack()
            player.await("back on a") { it.isPlaying && it.currentIndex == 0 }
            player.next()
            player.await("playing b") { it.isPlaying && it.currentIndex == 1 }
            player.seekTo(4000)
            player.await("past 3 s") { it.positionMs > 3000 }
            // Past three seconds the same call restarts b instead, so its position drops back into
            // 0 to 2 s.
            player.rewindOrStepBack()
            player.await("b from its start") { it.currentIndex == 1 && it.positionMs in 0..2000 }
            player.previous()
            player.await("a") { it.currentIndex == 0 && it.isPlaying }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun editsTheQueueAroundTheCurrentSong() {
        val player = controller()
        val (a, b, c, d, e) = listOf("a", "b", "c", "d", "e").map { tone(it, 6) }
        player.startQueue(listOf(a, b, c))
        player.await("playing a") { it.isPlaying }
        // playNext inserts after the current song a, and append adds at the end, giving a, d, b,
        // c, e.
        player.playNext(listOf(d))
        player.appendToQueue(listOf(e))
        assertEquals(listOf("a", "d", "b", "c", "e"), player.playbackState.value.queue.map { it.id })
        // Moving e from 4 to 1 gives a, e, d, b, c; removing index 2 then drops d.
        player.moveItem(4, 1)
        player.removeAt(2)
        assertEquals(listOf("a", "e", "b", "c"), player.playbackState.value.queue.map { it.id })
        // Moving the playing song a to the end keeps it current, so currentIndex follows it to 3
        // in e, b, c, a.
        player.moveItem(0, 3)
        assertEquals(3, player.playbackState.value.currentIndex)
        player.cycleRepeat()
        assertEquals(RepeatMode.ALL, player.playbackState.value.repeatMode)
        // Repeat-all wraps round from the last song.
        player.next()
        // From the last index 3, next wraps to index 0, which holds e.
        player.await("wrapped to e") { it.isPlaying && it.track?.id == "e" }
        // Shuffle keeps e playing and only reorders, so the set of songs is unchanged.
        player.toggleShuffle()
        val shuffled = player.playbackState.value
        assertTrue(shuffled.shuffleEnabled)
        assertEquals("e", shuffled.track?.id)
        assertEquals(setOf("a", "b", "c", "e"), shuffled.queue.map { it.id }.toSet())
        // Clearing the upcoming songs leaves only e, and turning shuffle off afterwards does not
        // bring the cleared songs back.
        player.clearUpcoming()
        assertEquals(listOf("e"), player.playbackState.value.queue.map { it.id })
        player.toggleShuffle()
        assertEquals(listOf("e"), player.playbackState.value.queue.map { it.id })
    }


    @Test
    fun aStationAnnouncesItsSongAndItsCoverIsLookedUp() {
        tone("live", 20)
        val audio = File(dir, "live.wav").readBytes()
        val metaInterval = 4000
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/live") { ex ->
            // libVLC asks for stream metadata only on its second try, through its older HTTP access.
            if (ex.requestHeaders.getFirst("Icy-MetaData") != "1") {
                ex.sendResponseHeaders(400, -1)
                ex.close()
                return@createContext
            }
            // Shoutcast-style metadata: after every metaInterval bytes of audio, a length byte
            // (in 16-byte blocks) and the padded StreamTitle.
            val meta = "StreamTitle='The Band - A Song';".toByteArray().let { it.copyOf((it.size + 15) / 16 * 16) }
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.responseHeaders.add("icy-metaint", metaInterval.toString())
            // Rounding up gives a short last chunk its own metadata block. Each chunk adds one
            // length byte plus the metadata, so for example 10,001 audio bytes make 3 chunks and
            // 10,001 + 3 × 33 = 10,100 bytes in all.
            val chunks = (audio.size + metaInterval - 1) / metaInterval
            ex.sendResponseHeaders(200, audio.size + chunks * (1L + meta.size))
            // runCatching keeps a connection closed by the player, as at stopRadio, from failing
            // the handler.
            runCatching {
                ex.responseBody.use { out ->
                    audio.asList().chunked(metaInterval).forEach { chunk ->
                        out.write(chunk.toByteArray())
                        out.write(meta.size / 16)
                        out.write(meta)
                    }
                }
            }
        }
        server.start()
        try {
            // The lookup builds its URL from the artist it receives, so the expected URL below
            // shows the announced title was split into artist and title.
            val player = PlaybackController(
                scope,
                { "file:///nowhere" },
                radioTrackArtworkEnabled = { true },
                radioTrackArtworkLookup = { artist, title -> RadioTrackInfo(album = "Album of $title", artworkUrl = "http://covers/$artist.jpg") },
            ).also { controllers += it }
            val station = RadioStation(id = "st", name = "Test FM", streamUrl = "http://127.0.0.1:${server.address.port}/live")
            player.playStation(station, station.streamUrl)
            // Both the parsed title and the looked-up artwork must be present before the state is
            // checked.
            val state = player.await("the announced song") { it.currentMedia?.title == "A Song" && it.currentMedia?.artworkUrl != null }
            assertTrue(state.isRadio)
            // A station has no queue track: the song shows only in currentMedia, while streamInfo
            // keeps the raw StreamTitle.
            assertEquals(null, state.track)
            assertEquals("A Song", state.currentMedia?.title)
            assertEquals("The Band", state.currentMedia?.artist)
            assertEquals("http://covers/The Band.jpg", state.currentMedia?.artworkUrl)
            assertEquals("The Band - A Song", state.streamInfo?.streamTitle)
            player.stopRadio()
            assertFalse(player.playbackState.value.isRadio)
        } finally {
            server.stop(0)
        }
    }
    @Test
    fun aMissingEngineIsReportedAndCommandsDoNothing() {
        val message = "VLC is not installed, so RenleVo cannot play audio."
        val player = PlaybackController(
            scope,
            { "file:///nowhere" },
            engineFactory = { throw EngineUnavailableException(message, UnsatisfiedLinkError("libvlc.so")) },
        ).also { controllers += it }
        player.startQueue(listOf(Track(id = "a", title = "A")))
        val state = player.playbackState.value
        val status = assertIs<EngineStatus.Failed>(state.engineStatus)
        assertEquals(message, status.message)
        // The failure shows as EngineStatus.Failed with the factory's message, and startQueue
        // leaves the queue empty.
        assertTrue(state.queue.isEmpty())
    }
}
