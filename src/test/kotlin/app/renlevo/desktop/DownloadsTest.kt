/*
 * Tests the download side of the desktop app against a MockWebServer whose dispatcher serves audio
 * bytes and Subsonic JSON. Each test builds a fresh DownloadManager in its own temp directory
 * through manager(). All tests share one coroutine scope and the server, and both are torn down
 * after every test. One test checks the offline-library planning and scheduling rules without any
 * I/O. The others cover eviction under a free-space floor, moving downloads whose ids the server
 * no longer knows, and retrying failed batches, with results read from recordsFlow and the
 * download history.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.OfflineLibraryFrequency
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DownloadManager
import app.renlevo.desktop.data.DownloadStatus
import app.renlevo.desktop.data.DownloadedPlaylists
import app.renlevo.desktop.data.SettingsStore
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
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

class DownloadsTest {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others that the managers
     * under test launch; stop() cancels the whole scope at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Songs whose ids start with "broken" fail while [broken] holds. */
    @Volatile private var broken = true

    /** The server stand-in after a re-scan: the old id "old1" is gone, album "Album" holds "new1". */
    private val server = MockWebServer().apply {
        // Routes by substring of the encoded path. The id comes from the query string, and orEmpty
        // turns a missing id into one that matches none of the special cases.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                val id = request.requestUrl!!.queryParameter("id").orEmpty()
                // Downloads get a fixed six-byte body unless the broken rule applies. getSong
                // fails only for old1, which is what makes old1 look gone. search3 and getAlbum
                // ignore their query, and of the two search hits only al2 is named Album.
                return when {
                    "download" in path -> if (broken && id.startsWith("broken")) MockResponse().setResponseCode(500) else MockResponse().setBody("abcdef")
                    "getSong" in path -> answer(if (id == "old1") null else """"song":{"id":"$id","title":"Song"}""")
                    "search3" in path -> answer(""""searchResult3":{"album":[{"id":"al2","name":"Album"},{"id":"al3","name":"Other"}]}""")
                    "getAlbum" in path -> answer(""""album":{"id":"al2","name":"Album","song":[{"id":"new1","title":"Song","album":"Album","albumId":"al2"}]}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }

    /**
     * Wraps a payload in the subsonic-response envelope. A null payload yields a failed status
     * with the message not found, which is the answer every unknown song gets here.
     */
    private fun answer(payload: String?) = MockResponse().setBody(
        if (payload == null) """{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":70,"message":"not found"}}}"""
        else """{"subsonic-response":{"status":"ok","version":"1.16.1",$payload}}""",
    )

    @AfterTest
    fun stop() {
        // Cancelling the scope first stops coroutines left running by a test before the server
        // they call shuts down.
        scope.cancel()
        server.shutdown()
    }

    /**
     * Each call makes a new temp directory, so managers in different tests never see each other's
     * files. The download URL points at the dispatcher's download route for the track's id.
     */
    private fun manager(cacheLimit: () -> Long = { 0L }) = DownloadManager(
        OkHttpClient(),
        scope,
        directory = Files.createTempDirectory("downloads"),
        serverKeyProvider = { "ab12cd34" },
        downloadUrlFor = { server.url("/rest/download?id=${it.id}").toString() },
        cacheLimitBytes = cacheLimit,
    )

    /**
     * Titles are Song followed by the id; size stays null unless given, and only the planning test
     * sets it for its free-space arithmetic.
     */
    private fun track(id: String, album: String = "Album", size: Long? = null) = Track(id, "Song $id", album = album, size = size)

    @Test
    fun batchesTakeTheMissingSongsThatFitAboveTheFloor() {
        val library = listOf(track("a", size = 40), track("b", size = 40), track("c", size = 40), track("d", size = 10), track("e", size = 1), track("a", size = 40))
        val here = setOf("b")
        val plan = OfflineLibrary.plan(library, { it in here }, freeBytes = 195, floorBytes = 110, batchSize = 10)
        // 85 bytes of room: a and c fit; d needs 10 of the 5 left, and the batch stops there (e would fit).
        assertEquals(listOf("a", "c"), plan.batch.map { it.id })
        // Four songs are missing: a, c, d and e. b is already here, and the repeated a is counted
        // once.
        assertEquals(4, plan.missing)
        assertTrue(plan.stoppedForSpace)
        // Unknown free space sets no bound; the batch size still does.
        val capped = OfflineLibrary.plan(library, { false }, freeBytes = null, floorBytes = 110, batchSize = 2)
        // Nothing counts as present here, so the first two library entries fill the batch of two.
        assertEquals(listOf("a", "b"), capped.batch.map { it.id })
        assertFalse(capped.stoppedForSpace)
        // With every song present the plan has nothing to fetch, and summary reports the whole
        // library as local.
        assertEquals("Your whole library is on this computer.", OfflineLibrary.summary(0, OfflineLibrary.plan(library, { true }, 0, 0, 5), 2))
        // The schedule: manual never; on open once; daily after a day.
        assertFalse(OfflineLibrary.isDue(true, OfflineLibraryFrequency.MANUAL, null, 0, false))
        // The last boolean decides ON_OPEN: false makes it due and true does not, which limits it
        // to one run per open.
        assertTrue(OfflineLibrary.isDue(true, OfflineLibraryFrequency.ON_OPEN, 0, 1, false))
        assertFalse(OfflineLibrary.isDue(true, OfflineLibraryFrequency.ON_OPEN, 0, 1, true))
        assertFalse(OfflineLibrary.isDue(true, OfflineLibraryFrequency.DAILY, 0, 86_399_999, false))
        // 86_400_000 ms is exactly 24 hours after a last run at 0, while 86_399_999 is one
        // millisecond short and not due.
        assertTrue(OfflineLibrary.isDue(true, OfflineLibraryFrequency.DAILY, 0, 86_400_000, false))
        // A false first argument makes even a daily schedule with no previous run not due.
        assertFalse(OfflineLibrary.isDue(false, OfflineLibraryFrequency.DAILY, null, 0, false))
    }

    @Test
    fun evictionKeepsTheFreeSpaceFloor() = runBlocking {
        val settings = SettingsStore()
        // 1024^3 = 1_073_741_824 bytes. The floor setting of 2 counts in these units, so 2 * gb -
        // 4 is four bytes under it.
        val gb = 1024L * 1024L * 1024L
        var free = 5 * gb
        // lateinit because the manager's cache limit reads library, and library needs the manager
        // first. The lambda reads it lazily, so the assignment below must come before any
        // download.
        lateinit var library: OfflineLibrary
        val downloads = manager { library.cacheLimitBytes() }
        // freeBytes reads the mutable free variable, so changing free later changes what the
        // library sees at the next download.
        library = OfflineLibrary(scope, downloads, { null }, settings, { emptyList() }, { 0 }, freeBytes = { free })
        try {
            settings.update { it.copy(offlineLibraryEnabled = true, offlineLibraryFloorGb = 2) }
            // Both songs are marked auto-cached and the two counts sum to 2, so both succeeded. c
            // below is a manual download.
            assertEquals(2, downloads.downloadTracks(listOf(track("a")), autoCached = true) + downloads.downloadTracks(listOf(track("b")), autoCached = true))
            assertTrue(downloads.downloadTrack(track("c")))
            assertEquals(listOf("a", "b", "c"), downloads.recordsFlow.value.map { it.trackId })
            // The disk now has 4 bytes less than the floor free: the oldest auto-cached file goes, the manual ones stay.
            free = 2 * gb - 4
            assertTrue(downloads.downloadTrack(track("d")))
            // Only a, the oldest auto-cached file, was removed. b stays although it is auto-cached
            // too.
            assertEquals(listOf("b", "c", "d"), downloads.recordsFlow.value.map { it.trackId })
            // With the offline library off, the usual cache limit applies and nothing goes.
            settings.update { it.copy(offlineLibraryEnabled = false) }
            assertTrue(downloads.downloadTrack(track("e")))
            // b, c, d and e are all kept.
            assertEquals(4, downloads.recordsFlow.value.size)
        } finally {
            // Runs even when an assertion throws, so the offline library is always left switched
            // off.
            settings.update { it.copy(offlineLibraryEnabled = false, offlineLibraryFloorGb = 2) }
        }
    }

    @Test
    fun downloadsTheServerNoLongerKnowsMoveToTheirNewIds() = runBlocking {
        val downloads = manager()
        // old1 is the id the dispatcher reports as not found, so it is the one the relinker has to
        // move.
        assertTrue(downloads.downloadTrack(Track("old1", "Song", album = "Album")))
        assertTrue(downloads.downloadTrack(Track("keep", "Song", album = "Kept")))
        val api = SubsonicClient(ServerConfig(server.url("/").toString(), "ann", "secret"), OkHttpClient())
        var moved = emptyMap<String, String>()
        // relink returns how many downloads moved and passes the old-to-new map to the callback.
        // keep is still found by getSong and stays where it is.
        assertEquals(1, DownloadRelinker(downloads) { moved = it }.relink(api))
        assertEquals(mapOf("old1" to "new1"), moved)
        // The moved record keeps its place ahead of keep, and its file is found under the new id.
        assertEquals(listOf("new1", "keep"), downloads.recordsFlow.value.map { it.trackId })
        assertTrue(downloads.getFilePath("new1") != null)
        // A playlist kept for the offline Home follows its songs.
        val playlists = DownloadedPlaylists(Files.createTempDirectory("playlists"))
        // The playlist stores its song ids under the same server key that the manager uses.
        playlists.remember("ab12cd34", "pl1", "Trip", listOf("old1", "keep"))
        playlists.relink("ab12cd34", moved)
        // of returns a pair whose first part maps playlist ids to their song ids.
        assertEquals(listOf("new1", "keep"), playlists.of("ab12cd34").first.getValue("pl1"))
    }

    @Test
    fun failedBatchesRetryOnlyTheirMissingSongs() = runBlocking {
        val downloads = manager()
        // Retries go through DownloadRequests, which works on the same manager and its history.
        val requests = DownloadRequests(scope, downloads, { null }, DownloadedPlaylists(Files.createTempDirectory("playlists")), { "ab12cd34" }, { emptyList() })
        // Only ok1 succeeds, so 1 comes back and the batch is recorded once, as failed.
        assertEquals(1, downloads.downloadTracks(listOf(track("ok1"), track("broken1"))))
        val failed = downloads.history.entries.value.single()
        assertEquals(DownloadStatus.FAILED, failed.status)
        assertEquals("1 of 2 failed", failed.statusText)
        // The retry downloads only the song that failed, under the batch's title.
        broken = false
        requests.retry(failed)
        // The retry runs in the scope, so the test waits up to five seconds for a second history
        // entry. The newest entry is first in the list.
        val retried = withTimeout(5_000) { downloads.history.entries.first { it.size == 2 } }.first()
        assertEquals(DownloadStatus.COMPLETED, retried.status)
        assertEquals(listOf("broken1"), retried.tracks.map { it.id })
        assertEquals(failed.title, retried.title)
        // Nothing left to download: the retry says so instead of starting a batch.
        requests.retry(failed)
        // The second retry finds broken1 already downloaded and only posts a notice, adding no
        // history entry.
        assertEquals("Every track of ${failed.title} is already on this computer.", requests.notice.value?.second)
        assertEquals(2, downloads.history.entries.value.size)
        downloads.history.clear()
        assertTrue(downloads.history.entries.value.isEmpty())
    }
}
