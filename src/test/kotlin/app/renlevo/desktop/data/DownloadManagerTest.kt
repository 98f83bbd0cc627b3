/*
 * Drives DownloadManager against a MockWebServer whose answer depends on the id query parameter,
 * with files landing in a downloads folder under the test data directory. The tests cover an index
 * that outlives its manager, failures that leave nothing behind, pausing, eviction over the cache
 * limit and relinking to new track ids. Each manager reads its server key, URL and cache limit
 * through lambdas, so one test can vary them per instance.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.Track
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class DownloadManagerTest {
    private val dir: Path = DataDirectories.dataDir().resolve("downloads")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // broken answers 500, empty answers 200 with no body, and any other id gets the
            // six-byte body abcdef.
            override fun dispatch(request: RecordedRequest): MockResponse =
                when (request.requestUrl?.queryParameter("id")) {
                    "broken" -> MockResponse().setResponseCode(500)
                    "empty" -> MockResponse()
                    else -> MockResponse().setBody("abcdef")
                }
        }
        start()
    }

    @BeforeTest
    fun cleanDownloads() {
        check(System.getenv("RENLEVO_DATA_DIR") != null) { "run the tests through Maven" }
        if (Files.exists(dir)) dir.toFile().deleteRecursively()
    }

    @AfterTest
    fun stop() {
        scope.cancel()
        server.shutdown()
    }

    private fun manager(serverKey: String? = "ab12cd34", cacheLimit: Long = 0L) = DownloadManager(
        OkHttpClient(),
        scope,
        serverKeyProvider = { serverKey },
        downloadUrlFor = { server.url("/rest/download?id=${it.id}").toString() },
        cacheLimitBytes = { cacheLimit },
    )

    private fun track(id: String, title: String = "Song $id") = Track(id, title, album = "Album", suffix = "flac")

    private fun files(): List<String> =
        if (!Files.exists(dir)) emptyList() else Files.list(dir).use { s -> s.map { it.fileName.toString() }.sorted().toList() }

    @Test
    fun downloadSurvivesARestartAndDeleteRemovesIt() = runBlocking {
        assertTrue(manager().downloadTrack(track("t1")))
        // Files are named key-id.suffix, here ab12cd34-t1.flac, beside a shared index.json.
        val file = dir.resolve("ab12cd34-t1.flac")
        assertEquals(listOf("ab12cd34-t1.flac", "index.json"), files())

        val reopened = manager()
        reopened.start()
        // start loads the index asynchronously, so the test waits up to five seconds for t1 to
        // show up in the entries flow.
        val entry = withTimeout(5_000) { reopened.entries.first { "t1" in it } }.getValue("t1")
        assertEquals(6L, entry.sizeBytes)
        assertEquals(file, reopened.getFilePath("t1"))
        // Another server's manager doesn't see it.
        assertNull(manager(serverKey = "ffff0000").apply { loadIndex() }.getFilePath("t1"))

        reopened.deleteTrack("t1")
        assertEquals(listOf("index.json"), files())
        assertTrue(manager().apply { loadIndex() }.recordsFlow.value.isEmpty())
    }

    @Test
    fun failedDownloadsLeaveNoFileAndEndAsFailed() = runBlocking {
        val downloads = manager()
        // A 500 and an empty body both fail: zero succeed, neither file nor index is written, and
        // one FAILED history entry counts both.
        assertEquals(0, downloads.downloadTracks(listOf(track("broken"), track("empty"))))
        assertEquals(emptyList(), files())
        assertTrue(downloads.recordsFlow.value.isEmpty())
        val entry = downloads.history.entries.value.single()
        assertEquals(DownloadStatus.FAILED, entry.status)
        assertEquals(2, entry.failed)
    }

    @Test
    fun pausedDownloadWaitsForResume() = runBlocking {
        val downloads = manager()
        downloads.pause()
        val result = scope.async { downloads.downloadTrack(track("t1")) }
        // After 700 ms the paused manager has sent no request; resuming lets the same call finish
        // with exactly one.
        delay(700)
        assertEquals(0, server.requestCount)
        assertFalse(result.isCompleted)
        downloads.resume()
        assertTrue(withTimeout(5_000) { result.await() })
        assertEquals(1, server.requestCount)
    }

    @Test
    fun oldestAutoCachedFilesGoOverTheCacheLimit() = runBlocking {
        val downloads = manager(cacheLimit = 14)
        assertTrue(downloads.downloadTrack(track("a"), forceUpdateExisting = true))
        assertTrue(downloads.downloadTrack(track("b"), forceUpdateExisting = true))
        // 18 bytes over a 14-byte limit: the oldest auto-cached file goes; the manual one stays.
        assertTrue(downloads.downloadTrack(track("c")))
        // At 6 bytes each the three files make 18; dropping only a, the oldest auto-cached one,
        // brings the total to 12, within 14, so b survives.
        assertEquals(listOf("b", "c"), downloads.recordsFlow.value.map { it.trackId })
        assertEquals(listOf("ab12cd34-b.flac", "ab12cd34-c.flac", "index.json"), files())
    }

    @Test
    fun downloadsFollowTheirTracksToNewIds() = runBlocking {
        val downloads = manager()
        assertTrue(downloads.downloadTrack(track("old1", "Song")))
        val rescanned = listOf(track("new1", "Song"), track("new2", "Another song"))
        // new1 shares old1's title and album, new2's title matches nothing, so one download is
        // relinked; the file keeps its old name and a fresh manager's index already knows new1.
        assertEquals(1, downloads.relinkDownloads(rescanned))
        assertEquals(dir.resolve("ab12cd34-old1.flac"), downloads.getFilePath("new1"))
        assertFalse(downloads.isDownloaded("old1"))
        assertTrue(manager().apply { loadIndex() }.isDownloaded("new1"))
    }
}
