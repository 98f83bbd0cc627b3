/*
 * Checks the desktop media controls in four ways: the Seeked and loop-mode rules as plain calls,
 * the cover cache against a local HTTP server, the Windows interface-id derivation, and a full
 * MPRIS round trip over a private D-Bus session daemon. The D-Bus test starts the player through
 * StateHolder and plays a silent WAV written by silence. A second bus connection then reads
 * properties and sends commands. Every effect there lands asynchronously, so each expectation is
 * polled with await until it holds or eight seconds pass.
 */
package app.renlevo.desktop

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackInfo
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.player.PlaybackController
import app.renlevo.desktop.player.PlayerState
import app.renlevo.desktop.system.CurrentTrackCommand
import app.renlevo.desktop.system.Mpris
import app.renlevo.desktop.system.MprisLoopMode
import app.renlevo.desktop.system.MprisPlayerState
import app.renlevo.desktop.system.MprisPlayerState.Status
import app.renlevo.desktop.system.MprisRaise
import app.renlevo.desktop.system.MprisSeekAnchor
import app.renlevo.desktop.system.SmtcArtworkCache
import app.renlevo.desktop.system.WindowsMediaControls
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.Assumptions.assumeTrue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MediaControlsTest {

    @Test
    fun `Seeked goes out only when the position strays from steady playback`() {
        // Steady playback from 10_000 predicts 10_500 after 500 ms. So 10_500 matches, while 8_500
        // and 30_000 lie 2 s behind and 19.5 s ahead of that point.
        val playing = MprisPlayerState(status = Status.PLAYING, trackId = "a", positionMs = 10_000)
        // Half a second on: steady. Two seconds back, or forward past the tolerance: a seek.
        assertFalse(MprisSeekAnchor.shouldNotify(playing, 0, playing.copy(positionMs = 10_500), 500))
        assertTrue(MprisSeekAnchor.shouldNotify(playing, 0, playing.copy(positionMs = 8_500), 500))
        assertTrue(MprisSeekAnchor.shouldNotify(playing, 0, playing.copy(positionMs = 30_000), 500))
        // Paused, the position holds however long it rests.
        val paused = playing.copy(status = Status.PAUSED)
        // While paused the expected point stays at 10_000, so 60 s of rest changes nothing, but a
        // jump to 40_000 after only 100 ms is a seek.
        assertFalse(MprisSeekAnchor.shouldNotify(paused, 0, paused, 60_000))
        assertTrue(MprisSeekAnchor.shouldNotify(paused, 0, paused.copy(positionMs = 40_000), 100))
        // Neither the first state nor a new track.
        assertFalse(MprisSeekAnchor.shouldNotify(null, 0, playing, 0))
        assertFalse(MprisSeekAnchor.shouldNotify(playing, 0, playing.copy(trackId = "b", positionMs = 0), 500))
    }

    @Test
    fun `the queue's repeat modes are MPRIS loop statuses and a station has no track`() {
        // The expected list follows the declaration order of RepeatMode.entries, so reordering
        // that enum changes which loop status each mode maps to.
        assertEquals(
            listOf(MprisLoopMode.NONE, MprisLoopMode.PLAYLIST, MprisLoopMode.TRACK),
            RepeatMode.entries.map(CacheHelper::toLoopMode),
        )
        // A default PlayerState with a lookup that yields null gives a stopped player that cannot
        // play.
        val state = CacheHelper.mprisState(PlayerState(), { null }, DesktopSettings(), null)
        assertEquals(Status.STOPPED, state.status)
        assertFalse(state.canPlay)
        // matchesTrackId accepts the object path built by Mpris.trackPath, not the raw id.
        assertTrue(CacheHelper.matchesTrackId(Mpris.trackPath("al-1/x"), "al-1/x"))
        assertFalse(CacheHelper.matchesTrackId("al-1/x", "al-1/x"))
    }

    @Test
    fun `a cover is fetched once although each server URL carries a new salt`() {
        // hits counts every request the handler sees, so it shows how many downloads the cache
        // made.
        var hits = 0
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/rest/getCoverArt") { ex ->
            hits++
            val error = ex.requestURI.query.contains("id=missing")
            ex.responseHeaders.add("Content-Type", if (error) "application/json" else "image/png")
            val body = if (error) "{\"error\":70}".toByteArray() else byteArrayOf(1, 2, 3)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val dir = Files.createTempDirectory("renlevo-art").toFile()
        try {
            val cache = SmtcArtworkCache(dir)
            // The two %s slots fill t and s, which change per request while u and id stay fixed.
            val url = "http://127.0.0.1:${server.address.port}/rest/getCoverArt?u=demo&t=%s&s=%s&id=al-1"
            val first = cache.fileFor(url.format("aaa", "111"))
            val second = cache.fileFor(url.format("bbb", "222"))
            // Different t and s values still give one file and one download, and the file holds
            // the three bytes of the body.
            assertEquals(first, second)
            assertEquals(3L, first?.length())
            assertEquals(1, hits)
            // A server error answered with status 200 is no cover; an id is no URL.
            assertNull(cache.fileFor(url.format("c", "3").replace("al-1", "missing")))
            assertNull(cache.fileFor("radio-7"))
        } finally {
            // The finally block stops the server and deletes the directory even when an assertion
            // fails.
            server.stop(0)
            dir.deleteRecursively()
        }
    }

    @Test
    fun `Windows event handler ids are derived from the delegate's signature`() {
        // The signature is passed as written, and the expected id is fixed for this exact text, so
        // changing either breaks the check.
        val signature = "pinterface({9de1c534-6ae1-11e0-84e1-18a905bcc53f};" +
            "rc(Windows.Media.SystemMediaTransportControls;{99fa3ff4-1742-42a6-902e-087d41f965ec});" +
            "rc(Windows.Media.SystemMediaTransportControlsButtonPressedEventArgs;{b7f47116-a56f-4dc8-9e11-92031f4a87c2}))"
        assertEquals("0557e996-7b23-5bae-aa81-ea0d671143a4", WindowsMediaControls.parameterizedIid(signature))
        // The test expects createOrNull to give null where it runs.
        assertNull(WindowsMediaControls.createOrNull())
    }

    /**
     * The player exported on a session bus of its own: a second connection reads what plays,
     * as `--current-track` does, and drives it with MPRIS calls.
     */
    @Test
    fun `MPRIS reports the playing track and obeys its commands`() {
        // The test is skipped, not failed, on machines without the daemon.
        assumeTrue(File("/usr/bin/dbus-daemon").canExecute(), "dbus-daemon is not installed")
        // --nofork keeps the daemon as this child process so destroy() ends it, and
        // --print-address writes the bus address as the first line of stdout.
        val daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val dir = Files.createTempDirectory("renlevo-mpris").toFile()
        // The resolver maps each track id to a WAV in dir, the same path silence writes to.
        val player = PlaybackController(scope, { "file://" + File(dir, "${it.id}.wav").absolutePath })
        try {
            // The address is set before StateHolder starts, so the export and the later connection
            // both use this private bus; readLine blocks until the daemon prints it.
            System.setProperty("DBUS_SESSION_BUS_ADDRESS", daemon.inputStream.bufferedReader().readLine())
            // Callbacks may append from other threads while the test polls the list.
            val requests = CopyOnWriteArrayList<String>()
            // The quit and raise callbacks only record their names, so the order of the two
            // requests can be checked at the end.
            StateHolder(scope, player, { "" }, { requests += "quit" }, { requests += "raise" }).start()
            await("the export") { Mpris.exported }

            player.startQueue(listOf(silence(dir, "a", 6)))
            await("playing") { player.playbackState.value.isPlaying }
            MprisRaise.sessionBus().use { bus ->
                val properties = bus.getRemoteObject(MprisRaise.BUS_NAME, MprisRaise.OBJECT_PATH, Properties::class.java)
                // Properties.Get answers with a Variant, so get unwraps it before comparing.
                fun get(name: String): Any? = unwrap(properties.Get<Any?>(Mpris.PLAYER_INTERFACE, name))
                await("the track on the bus") { get("PlaybackStatus") == "Playing" }
                // The Metadata values are Variants too, and each is unwrapped.
                val metadata = (get("Metadata") as Map<*, *>).mapValues { (_, v) -> unwrap(v) }
                assertEquals("Silence a", metadata["xesam:title"])
                // mpris:length is in microseconds, so the 6 s track reads 6_000_000.
                assertEquals(6_000_000L, metadata["mpris:length"])
                assertEquals(DBusPath(Mpris.trackPath("a")), metadata["mpris:trackid"])
                // CurrentTrackCommand.run reads the same bus and returns the status code for a
                // playing track.
                assertEquals(TrackInfo.Status.PLAYING.code, CurrentTrackCommand.run())

                val seeked = CopyOnWriteArrayList<Long>()
                // The handler is registered before any seek so the signal cannot be missed.
                bus.addSigHandler(Mpris.Player.Seeked::class.java) { seeked += it.position }
                val remote = bus.getRemoteObject(MprisRaise.BUS_NAME, MprisRaise.OBJECT_PATH, Mpris.Player::class.java)
                remote.Pause()
                await("paused") { player.playbackState.value.isPaused && get("PlaybackStatus") == "Paused" }
                // 4_000_000 µs is 4 s, and the ranges below allow half a second either side for
                // timing.
                remote.SetPosition(DBusPath(Mpris.trackPath("a")), 4_000_000)
                await("the seek and its signal") { player.playbackState.value.positionMs in 3_500..4_500 && seeked.isNotEmpty() }
                assertTrue(seeked.last() in 3_500_000..4_500_000)
                // A position aimed at another track is dropped.
                remote.SetPosition(DBusPath(Mpris.trackPath("b")), 1_000_000)
                // Setting LoopStatus also gives the SetPosition aimed at b time to arrive; the
                // position check after it shows playback did not move to 1 s.
                properties.Set(Mpris.PLAYER_INTERFACE, "LoopStatus", Variant("Track"))
                await("repeat one") { player.playbackState.value.repeatMode == RepeatMode.ONE && get("LoopStatus") == "Track" }
                assertTrue(player.playbackState.value.positionMs >= 3_500)

                // The expected order of requests is raise, then quit.
                assertTrue(MprisRaise.raiseRunningWindow())
                bus.getRemoteObject(MprisRaise.BUS_NAME, MprisRaise.OBJECT_PATH, Mpris.MediaPlayer2::class.java).Quit()
                await("raise and quit") { requests == listOf("raise", "quit") }
            }
        } finally {
            // Cleanup runs in reverse of setup, and clearing the property keeps later tests off
            // the dead bus.
            player.release()
            scope.cancel()
            daemon.destroy()
            System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
            dir.deleteRecursively()
        }
    }

    private fun unwrap(value: Any?): Any? = if (value is Variant<*>) value.value else value

    /**
     * await polls every 50 ms until check holds or timeoutMs passes.
     */
    private fun await(what: String, timeoutMs: Long = 8000, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // A check that throws, for example before the bus is reachable, counts as false and is
            // tried again.
            if (runCatching(check).getOrDefault(false)) return
            Thread.sleep(50)
        }
        // error throws IllegalStateException naming what was awaited.
        error("timed out waiting for $what")
    }

    /** A mono 8 kHz silence of [seconds] as the track [id]. */
    private fun silence(dir: File, id: String, seconds: Int): Track {
        // 16-bit mono takes two bytes per sample: 6 s gives 48_000 samples in 96_000 zero bytes.
        val samples = 8000 * seconds
        val format = AudioFormat(8000f, 16, 1, true, false)
        val file = File(dir, "$id.wav")
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(samples * 2)), format, samples.toLong()), AudioFileFormat.Type.WAVE, file)
        // duration is in seconds, which becomes the 6_000_000 µs length on the bus.
        return Track(id = id, title = "Silence $id", duration = seconds, albumId = "al")
    }
}
