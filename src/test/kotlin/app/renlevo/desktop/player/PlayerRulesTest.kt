/*
 * Checks the player's rules and small helpers against fixed inputs: the recovery ladder and stream
 * URL rewrites, replay gain choice and the option strings built from it, how a stream end is
 * classified, the sleep timer, the pause fade, the stall detector, station icon lookup against a
 * local HTTP server, work-aware shuffle, and when the queue is saved. Each test builds its own
 * objects, so no state passes between tests. The only shared value is the transcoded URL, and
 * nothing changes it.
 */
package app.renlevo.desktop.player

import app.renlevo.android.api.StationIconFetcher
import app.renlevo.android.model.MediaItem2
import app.renlevo.android.model.PauseFader
import app.renlevo.android.model.RecoveryLadder
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.ReplayGainMode
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.SleepTimer
import app.renlevo.android.model.StallWatch
import app.renlevo.android.model.StreamFailure
import app.renlevo.android.model.StreamUrls
import app.renlevo.android.model.Track
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlayerRulesTest {
    /**
     * A transcoded stream URL; rawSource swaps its format and maxBitRate for format=raw, and
     * withOffset appends a timeOffset, as the asserts below show.
     */
    private val transcoded = "http://host/rest/stream.view?u=me&id=42&format=mp3&maxBitRate=192"

    @Test
    fun recoveryLadderGoesRawThenOffsetThenLocalCopy() {
        // Attempts 0, 1 and 2 give the three steps in turn; at attempt 2 with the last flag false
        // there is nothing left to try, so the result is null.
        assertEquals(RecoveryLadder.Step.RAW_SOURCE, RecoveryLadder.nextStep(0, false, true))
        assertEquals(RecoveryLadder.Step.TRANSCODE_OFFSET, RecoveryLadder.nextStep(1, false, true))
        assertEquals(RecoveryLadder.Step.SHADOW_FILE, RecoveryLadder.nextStep(2, false, true))
        assertNull(RecoveryLadder.nextStep(2, false, false))
        // canHold accepts 7 and refuses 8, so the limit lies between them.
        assertTrue(RecoveryLadder.canHold(7))
        assertFalse(RecoveryLadder.canHold(8))
        assertEquals("http://host/rest/stream.view?u=me&id=42&format=raw", StreamUrls.rawSource(transcoded))
        // The offset comes in milliseconds and is written in whole seconds: 90_500 becomes
        // timeOffset=90, and the half second is dropped.
        assertEquals("$transcoded&timeOffset=90", StreamUrls.withOffset(transcoded, 90_500))
        // Only a transcode can start mid-song.
        assertNull(StreamUrls.withOffset(StreamUrls.rawSource(transcoded), 90_000))
        // A local file URL has no raw form and gives null.
        assertNull(StreamUrls.rawSource("file:///music/a.flac"))
    }

    @Test
    fun albumGainOnlyForOneAlbumAndNoneForRadio() {
        // Two tracks from album x; adding one from y makes the queue span two albums, so an ALBUM
        // request falls back to TRACK.
        val one = listOf(Track("1", "a", albumId = "x"), Track("2", "b", albumId = "x"))
        val mixed = one + Track("3", "c", albumId = "y")
        assertEquals(ReplayGainMode.ALBUM, GainModeResolver.resolve(ReplayGainMode.ALBUM, one))
        assertEquals(ReplayGainMode.TRACK, GainModeResolver.resolve(ReplayGainMode.ALBUM, mixed))
        val settings = ReplayGainSettings(ReplayGainMode.TRACK, preampDb = 2f, preventClipping = false, fallbackDb = -6f)
        assertEquals(
            listOf(
                ":audio-replay-gain-mode=track",
                ":audio-replay-gain-preamp=2.0",
                ":audio-replay-gain-default=-6.0",
                ":no-audio-replay-gain-peak-protection",
            ),
            ReplayGainOptions.optionsFor(null, settings),
        )
        // An item with a radioId gets replay gain turned off, whatever the settings say.
        assertEquals(listOf(":audio-replay-gain-mode=none"), ReplayGainOptions.optionsFor(MediaItem2("s", radioId = "s"), settings))
        // The gain the player applies: the tag plus the preamp, the fallback when untagged, held under the peak.
        val tagged = Track("t", "t", replayGainTrackDb = -8f, replayGainAlbumDb = -5f, replayGainTrackPeak = 0.5f)
        // Track mode: tag -8 plus preamp 2 gives -6. Album mode: -5 plus 2 gives -3. An untagged
        // track: fallback -6 plus 2 gives -4.
        assertEquals(-6f, ReplayGainOptions.gainDbFor(tagged, ReplayGainMode.TRACK, settings))
        assertEquals(-3f, ReplayGainOptions.gainDbFor(tagged, ReplayGainMode.ALBUM, settings))
        assertEquals(-4f, ReplayGainOptions.gainDbFor(Track("u", "u"), ReplayGainMode.TRACK, settings))
        val loud = Track("l", "l", replayGainTrackDb = 9f, replayGainTrackPeak = 0.5f)
        // With clipping prevention, 9 plus 2 would be 11 dB, but a 0.5 peak allows only
        // 20·log10(1/0.5) ≈ 6.0206 dB before the peak reaches full scale.
        assertEquals(6.0206f, ReplayGainOptions.gainDbFor(loud, ReplayGainMode.TRACK, settings.copy(preventClipping = true)), 0.001f)
        assertEquals(0f, ReplayGainOptions.gainDbFor(tagged, ReplayGainMode.OFF, settings))
    }

    @Test
    fun streamEndsAreToldApart() {
        // Fixes every argument except the event, the position and the recovery flag; 200_000 is
        // the length these positions are judged against.
        fun classify(event: StreamEndClassifier.Event, position: Long, recovering: Boolean = false) =
            StreamEndClassifier.classify(event, "t", false, transcoded, position, 200_000, recovering)
        // An end 2 seconds before the length is a real end and is reported, while an end or an
        // error at 60_000 is mid-track and leads to recovery.
        assertIs<StreamFailure.Verdict.Report>(classify(StreamEndClassifier.Event.END_REACHED, 198_000))
        assertEquals(StreamFailure.Verdict.Recover, classify(StreamEndClassifier.Event.END_REACHED, 60_000))
        assertEquals(StreamFailure.Verdict.Recover, classify(StreamEndClassifier.Event.ENCOUNTERED_ERROR, 60_000))
        // While a recovery is already running, even an unexpected stop at 0 goes back to recovery.
        assertEquals(StreamFailure.Verdict.Recover, classify(StreamEndClassifier.Event.STOPPED_UNEXPECTED, 0, recovering = true))
        // An error at 0 outside recovery is reported; shouldSkipUnservable then says yes with 2,
        // and no with 3 or with the last flag set.
        val unservable = assertIs<StreamFailure.Verdict.Report>(classify(StreamEndClassifier.Event.ENCOUNTERED_ERROR, 0))
        assertTrue(StreamEndClassifier.shouldSkipUnservable(unservable, true, 2, false))
        assertFalse(StreamEndClassifier.shouldSkipUnservable(unservable, true, 3, false))
        assertFalse(StreamEndClassifier.shouldSkipUnservable(unservable, true, 0, true))
    }

    @Test
    fun sleepTimerPausesAfterTheSongOnce() {
        val armed = mutableListOf<Boolean>()
        // The callback records each change of the armed state, so the list shows the timer arming
        // and then disarming itself.
        val timer = SleepTimer.Controller { armed += it }
        timer.arm()
        val pos = SleepTimer.Controller.queuePosition(0, 3, repeatOne = false, repeatAll = false)
        // The first outcome pauses at the next track and disarms, so asking again at the same
        // position plays on; the timer fires only once.
        assertEquals(SleepTimer.Outcome.NEXT_TRACK_PAUSED, SleepTimer.Controller.outcome(timer.mode(), pos))
        assertEquals(SleepTimer.Outcome.PLAY_ON, SleepTimer.Controller.outcome(timer.mode(), pos))
        assertEquals(listOf(true, false), armed)
        val one = SleepTimer.Controller.queuePosition(2, 3, repeatOne = true, repeatAll = false)
        // With repeat one the track starts again, so the pause lands on the same track.
        assertEquals(SleepTimer.Outcome.SAME_TRACK_PAUSED, SleepTimer.Controller.outcome(SleepTimer.Mode.END_OF_TRACK, one))
    }

    @Test
    fun pauseFadeRampsDownThenPausesAndTurnsBack() {
        val fader = PauseFader()
        fader.fadeOut()
        // A quarter second of a half-second fade leaves the gain at 0.5, halfway down.
        assertEquals(PauseFader.Action.NONE, fader.tick(0.25, 0.5, true))
        assertEquals(0.5f, fader.gain(), 0.01f)
        fader.fadeIn()
        // Fading back in from 0.5, a 0.1 s tick is not enough; the further 0.3 s reaches full gain
        // and reports REACHED_FULL.
        assertEquals(PauseFader.Action.NONE, fader.tick(0.1, 0.5, false))
        assertEquals(PauseFader.Action.REACHED_FULL, fader.tick(0.3, 0.5, true))
        fader.fadeOut()
        // A tick longer than the whole fade takes the gain to silence, asks for the engine pause
        // and returns the fader to IDLE.
        assertEquals(PauseFader.Action.PAUSE_ENGINE_NOW, fader.tick(0.6, 0.5, true))
        assertEquals(PauseFader.Phase.IDLE, fader.phase())
    }

    @Test
    fun stallRestartsTwiceThenSkipsOrGivesUp() {
        val watch = StallWatch.Detector(500L)
        var now = 0L
        // Polls up to 20 times on a fake clock that advances 500 ms each step, and returns the
        // first verdict other than WAIT. The return inside repeat leaves poll itself, because
        // repeat is inline.
        fun poll(hasNext: Boolean): StallWatch.Verdict {
            var verdict = StallWatch.Verdict.WAIT
            repeat(20) {
                now += 500
                verdict = watch.check(true, false, 1L, 10_000, now, RepeatMode.OFF, hasNext)
                if (verdict != StallWatch.Verdict.WAIT) return verdict
            }
            return verdict
        }
        // The detector keeps its count across polls: two stalls restart, the third skips, and with
        // no next track the next stall gives up.
        assertEquals(StallWatch.Verdict.RETRY, poll(true))
        assertEquals(StallWatch.Verdict.RETRY, poll(true))
        assertEquals(StallWatch.Verdict.SKIP, poll(true))
        assertEquals(StallWatch.Verdict.GIVE_UP, poll(false))
    }

    @Test
    fun stationIconComesFromThePageElseTheSiteFavicon() = runBlocking {
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun respond(path: String, type: String, body: String) = server.createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", type)
            // The length is sent before the body because sendResponseHeaders fixes the body size.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // The page links a small icon and an apple-touch-icon. The fetcher picks the touch icon
        // and resolves its relative href against the page, which gives /radio/touch.png.
        respond("/radio/", "text/html", """<html><head><link rel="icon" href="/i/small.png" sizes="16x16"><link href='touch.png' rel='apple-touch-icon'></head></html>""")
        respond("/plain", "text/html", "<html><head><title>No icon</title></head></html>")
        respond("/favicon.ico", "image/x-icon", "ico")
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val fetcher = StationIconFetcher.shared()
            assertEquals("$base/radio/touch.png", fetcher.fetch("$base/radio/"))
            // A page with no icon link falls back to /favicon.ico at the site root.
            assertEquals("$base/favicon.ico", fetcher.fetch("$base/plain"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun shuffleKeepsAWorkTogetherAndReturnsToTheOriginalOrder() {
        val tracks = listOf(
            Track("1", "I", workName = "Sym", albumId = "a"),
            Track("2", "II", workName = "Sym", albumId = "a"),
            Track("3", "III", workName = "Sym", albumId = "a"),
        ) + (4..12).map { Track("$it", "s$it") }
        // startIndex 4 is track 5, which stays current after the shuffle.
        val shuffled = PlayQueue().withShuffledQueue(tracks, keepWorksTogether = true, startIndex = 4)
        assertEquals("5", shuffled.currentTrack()?.id)
        val ids = shuffled.tracks.map { it.id }
        // The work's tracks keep their order and, with 3 two places after 1, stay side by side.
        assertEquals(listOf("1", "2", "3"), ids.filter { it in setOf("1", "2", "3") })
        assertEquals(ids.indexOf("1") + 2, ids.indexOf("3"))
        // Turning shuffle off restores the original order, and the index follows the current track
        // back to 4.
        val back = shuffled.withShuffle(false, true)
        assertEquals(tracks.map { it.id }, back.tracks.map { it.id })
        assertEquals(4, back.index)
    }

    @Test
    fun queueIsSavedOnChangesNotOnPositionTicks() = runBlocking {
        val queue = listOf(Track("1", "I"), Track("2", "II"))
        // The second state differs only in position. Just the first and third are saved, so
        // position ticks cause no save.
        val states = kotlinx.coroutines.flow.flowOf(
            PlayerState(queue, 0, isPlaying = true, positionMs = 0),
            PlayerState(queue, 0, isPlaying = true, positionMs = 500),
            PlayerState(queue, 1, isPlaying = true, positionMs = 0),
        )
        val snapshots = mutableListOf<List<Any?>>()
        app.renlevo.desktop.QueueSnapshotFlow(states).collect { snapshots += it }
        // Element 1 of each snapshot is the queue index.
        assertEquals(listOf(0, 1), snapshots.map { it[1] })
    }
}
