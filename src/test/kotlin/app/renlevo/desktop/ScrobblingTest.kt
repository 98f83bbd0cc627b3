/*
 * Runs scrobbling end to end against a MockWebServer that answers every request with an ok
 * subsonic body and queues the scrobble calls for inspection. Each test starts from fresh data
 * files and signs a hub in to that server. It then pushes player states through a
 * ScrobbleTrackCollector and checks now-playing pings, threshold submissions, retries after failed
 * sends, pending plays kept per server, and the merged play history. serverDown makes the scrobble
 * endpoint answer 503 to fill the pending queue.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.android.api.enrich.EnrichmentAccounts
import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.model.Exclusion
import app.renlevo.android.model.MediaCategory
import app.renlevo.android.model.QueueMode
import app.renlevo.android.model.ScrobbleThreshold
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.data.RecordedPlayStore
import app.renlevo.desktop.player.PlayerState
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ScrobblingTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val server = MockWebServer()
    /**
     * A blocking queue lets the test wait for scrobble requests sent from background coroutines.
     */
    private val scrobbles = LinkedBlockingQueue<RecordedRequest>()

    /**
     * Written by the test thread and read on the server's dispatch thread.
     */
    @Volatile
    private var serverDown = false
    /**
     * These files are deleted from the data directory before and after each test so no state
     * carries over.
     */
    private val files = listOf("servers.json", "plays.jsonl", "scrobbles-pending.json", "exclusions.json", "accounts.json")
    private var app: AppState? = null

    @BeforeTest
    fun start() {
        files.forEach { Files.deleteIfExists(DataDirectories.dataDir().resolve(it)) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.requestUrl!!.encodedPath == "/rest/scrobble") {
                    // A 503 makes the send fail, and the failed request is not recorded.
                    if (serverDown) return MockResponse().setResponseCode(503)
                    scrobbles.add(request)
                }
                // Every path, scrobble or not, gets the same ok response.
                return MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1"}}""")
            }
        }
        server.start()
    }

    @AfterTest
    fun stop() {
        // Playback is released before the scope it runs in is cancelled.
        app?.playback?.release()
        scope.cancel()
        server.shutdown()
        files.forEach { Files.deleteIfExists(DataDirectories.dataDir().resolve(it)) }
    }

    /** The hub signed in to the mock server, with a collector as the hub wires it. */
    private fun hub(): Pair<AppState, ScrobbleTrackCollector> {
        // The saved credentials point at the mock server, so the new AppState signs in there.
        SecretStore().save(ServerConfig(server.url("/").toString(), "ann", "pw"))
        val hub = AppState(scope).also { app = it }
        return hub to ScrobbleTrackCollector(hub, scope, Ref.ObjectRef(), Ref.BooleanRef())
    }

    /**
     * durationMs is derived from the track's duration in seconds, which must be set.
     */
    private fun playing(track: Track, positionMs: Long, isPlaying: Boolean = true) =
        PlayerState(queue = listOf(track), currentIndex = 0, isPlaying = isPlaying, positionMs = positionMs, durationMs = track.duration!! * 1000L)

    /**
     * nextScrobble waits up to 5 s and returns null on timeout.
     */
    private fun nextScrobble(): RecordedRequest? = scrobbles.poll(5, TimeUnit.SECONDS)

    private fun RecordedRequest.param(name: String) = requestUrl!!.queryParameter(name)

    @Test
    fun thresholdIsAShareOfTheSongOrFourMinutes() {
        // At 50 % of 200_000 ms the threshold is 100_000: one ms short fails and the exact value
        // passes.
        assertFalse(ScrobbleThreshold.isMet(99_999, 200_000, 50))
        assertTrue(ScrobbleThreshold.isMet(100_000, 200_000, 50))
        // The share is held to a quarter..nine tenths: 10 % acts as 25 %.
        assertFalse(ScrobbleThreshold.isMet(49_000, 200_000, 10))
        // A share of 100 % is held to 90 %, so 180_000 of 200_000 is enough.
        assertTrue(ScrobbleThreshold.isMet(180_000, 200_000, 100))
        // A long piece counts after four minutes whatever the share.
        assertTrue(ScrobbleThreshold.isMet(240_000, 3_600_000, 90))
        // Without a duration the check is not met, even at 600_000 ms, past four minutes.
        assertFalse(ScrobbleThreshold.isMet(600_000, null, 50))
    }

    @Test
    fun nowPlayingOnStartRefreshAndResumeThenOneSubmissionAtTheThreshold() = runBlocking {
        val (hub, collector) = hub()
        val track = Track("t1", "Song", album = "Al", artist = "Ar", duration = 200)
        // The position goes out in whole seconds, so 1_000 ms is sent as 1.
        collector.emit(playing(track, 1_000))
        val start = assertNotNull(nextScrobble())
        assertEquals("false" to "1", start.param("submission") to start.param("position"))
        collector.emit(playing(track, 2_000))
        // A second state within two minutes of the last ping sends nothing.
        assertNull(scrobbles.poll(300, TimeUnit.MILLISECONDS))
        // Two minutes after the last ping another goes out.
        hub.setLastNowPlayingMillis(System.currentTimeMillis() - 121_000)
        collector.emit(playing(track, 3_000))
        assertEquals("3", nextScrobble()?.param("position"))
        // A pause followed by a playing state sends a fresh ping, at position 5.
        collector.emit(playing(track, 4_000, isPlaying = false))
        collector.emit(playing(track, 5_000))
        assertEquals("5", nextScrobble()?.param("position"))
        // Half of the 200 s song: recorded here and submitted, once.
        collector.emit(playing(track, 100_000))
        // The state after the threshold must not submit a second time.
        collector.emit(playing(track, 101_000))
        val submitted = assertNotNull(nextScrobble())
        assertEquals("true" to "t1", submitted.param("submission") to submitted.param("id"))
        assertNull(scrobbles.poll(300, TimeUnit.MILLISECONDS))
        // The submitted play is also recorded in the local store.
        assertEquals(listOf("Song"), hub.recordedPlayStore().plays.value.map { it.title })

        // A track marked "don't report" gets no ping and no submission, but stays in the local record.
        val quiet = Track("t2", "Quiet", artist = "Ar", duration = 100)
        // The exclusion is stored for the track id t2 in the SCROBBLE mode.
        hub.exclusionStore().addExclusion(Exclusion(QueueMode.SCROBBLE, MediaCategory.TRACK, "t2"))
        collector.emit(playing(quiet, 1_000))
        collector.emit(playing(quiet, 60_000))
        assertNull(scrobbles.poll(500, TimeUnit.MILLISECONDS))
        // The local record lists plays newest first, so Quiet leads Song.
        assertEquals(listOf("Quiet", "Song"), hub.recordedPlayStore().plays.value.map { it.title })
    }

    @Test
    fun aSubmissionThatFailsIsKeptAndSentLater() = runBlocking {
        val (hub, collector) = hub()
        val track = Track("t1", "Song", artist = "Ar", duration = 100)
        serverDown = true
        collector.emit(playing(track, 60_000))
        // The failed submission lands in the pending queue in the background, so the test polls
        // for it.
        withTimeout(5_000) { while (hub.scrobbleQueue.pending().isEmpty()) kotlinx.coroutines.delay(20) }
        val kept = hub.scrobbleQueue.pending().single()
        serverDown = false
        hub.retryPendingSubmissions()
        // The now-playing ping of the first emit may reach the server only now: the submission is looked for.
        val sent = generateSequence(::nextScrobble).first { it.param("submission") == "true" }
        // The retried send carries the time kept with the play, not the time of the retry.
        assertEquals(listOf("t1", "true", kept.playedAtMs.toString()), listOf(sent.param("id"), sent.param("submission"), sent.param("time")))
        withTimeout(5_000) { while (hub.scrobbleQueue.pending().isNotEmpty()) kotlinx.coroutines.delay(20) }
    }

    @Test
    fun aKeptPlayGoesOnlyToTheServerItWasHeardFrom() = runBlocking {
        // serverKey is the supplier's answer, changed between calls to switch servers.
        var serverKey = "a"
        val enrichment = EnrichmentClient(OkHttpClient(), { EnrichmentAccounts() })
        // The temp file is deleted at once so the queue starts with nothing on disk.
        val queue = ScrobbleQueue({ serverKey }, enrichment, Files.createTempFile("pending", ".json").also { Files.delete(it) })
        // submit returns false when the sender throws, and the play is kept.
        assertFalse(queue.submit("x", 1_000) { _, _ -> throw java.io.IOException("offline") })
        serverKey = "b"
        // While the key is b nothing is sent, because the kept play belongs to a.
        assertEquals(0, queue.retryPending { _, _ -> })
        serverKey = "a"
        val sent = mutableListOf<String>()
        // Back on a, the one play is sent and leaves the queue.
        assertEquals(1, queue.retryPending { id, _ -> sent += id })
        assertEquals(listOf("x"), sent)
        assertTrue(queue.pending().isEmpty())
    }

    @Test
    fun historyMergesLocalAndServicePlaysOncePerMinuteNewestFirst() = runBlocking {
        val file = Files.createTempDirectory("plays").resolve("plays.jsonl")
        val store = RecordedPlayStore(file)
        store.record(RecordedPlay(playedAtMs = 120_500, title = "Song", artist = "Ar"))
        store.record(RecordedPlay(playedAtMs = 60_000, title = "Old", artist = "Ar"))
        val remote = listOf(
            EnrichedTrack("song", "AR", album = "From the service", playedAtMs = 150_000),
            EnrichedTrack("Elsewhere", "Other", playedAtMs = 300_000),
        )
        // The lambda hands back the same two service plays on every refresh.
        val history = PlayHistory(scope, store) { _, _ -> remote }
        history.refresh()
        // Four plays become three. Local Song at 120_500 and the service's song at 150_000 both
        // fall in minute 2, since each divided by 60_000 rounds down to 2, and their titles and
        // artists differ only in case. The rest are sorted newest first: 300_000, 150_000, 60_000.
        val merged = withTimeout(5_000) { history.plays.first { it.size == 3 } }
        assertEquals(listOf("Elsewhere", "song", "Old"), merged.map { it.title })
        // The merged entry keeps the service's title and album.
        assertEquals("From the service", merged[1].album)
        // The record on disk reads back in the same order.
        assertEquals(listOf("Song", "Old"), RecordedPlayStore(file).plays.value.map { it.title })
    }

}
