/*
 * Tests the Library Doctor's online helpers against one MockWebServer that answers lrclib-style
 * lyrics paths, MusicBrainz lookups and a cover image path. Missing lyrics are first looked for on
 * the music server, for the songs the fixture lists in serverLyrics, then on lrclib. A song found
 * online becomes a review item that writes an .lrc file beside the audio and can be undone. A
 * split album is matched to a MusicBrainz release the user picks; its id is written to every song,
 * and a folder cover is then fetched from that release.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorSummary
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class OnlineHelpersTest {
    private val dir: Path = createTempDirectory("doctor-online")
    private val music: Path = dir.resolve("music")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val picture = DoctorFixtures.png(size = 40)
    private val recording = "0f0e0d0c-0b0a-4908-8706-050403020100"
    /**
     * The dispatcher routes by path. /api/get always answers 404, so each lyrics lookup goes on to
     * /api/search, which finds only the track name Three; any unknown path is also 404.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
                return when {
                    url.encodedPath == "/api/get" -> MockResponse().setResponseCode(404)
                    url.encodedPath == "/api/search" && url.queryParameter("track_name") == "Three" ->
                        json("""[{"id":1,"trackName":"Three","plainLyrics":"la","syncedLyrics":"[00:01.00] la","instrumental":false}]""")
                    url.encodedPath == "/api/search" -> json("[]")
                    url.encodedPath == "/ws/2/recording/$recording" ->
                        json("""{"id":"$recording","artist-credit":[{"name":"Band"}],"releases":[{"id":"r1","title":"Split","date":"2001"}]}""")
                    url.encodedPath == "/ws/2/release/" ->
                        json("""{"releases":[{"id":"r1","score":100,"title":"Split","artist-credit":[{"name":"Band"}]},{"id":"r2","score":95,"title":"Split","artist-credit":[{"name":"Band"}]}]}""")
                    // Only release r2 has a front image, so the folder cover in the second test
                    // can only come from the release picked there.
                    url.encodedPath == "/release/r2/front-500" -> MockResponse().setBody(Buffer().write(picture))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }
    /**
     * The mock server's base URL without its trailing slash, handed to the fixture as online; the
     * requests below reach it at the dispatcher's paths.
     */
    private val online = server.url("/").toString().trimEnd('/')

    @AfterTest
    fun clean() {
        scope.cancel()
        server.shutdown()
        dir.toFile().deleteRecursively()
    }

    private fun song(id: String, relative: String, recordingId: String? = null): Track {
        DoctorFixtures.flac(music.resolve(relative), mapOf(TagField.ALBUM to "Split"))
        return Track(id = id, title = id, album = "Split", artist = "Band", albumId = "al-1", musicBrainzId = recordingId, path = relative)
    }

    @Test
    fun `missing lyrics are asked of the server first, then of lrclib, and come back as new lrc files`() = runBlocking {
        val tracks = listOf(song("One", "Band/Split/01.flac"), song("Two", "Band/Split/02.flac"), song("Three", "Band/Split/03.flac"),
            song("Four", "Band/Split/04.flac"), Track(id = "Gone", title = "Gone", path = "Band/Split/09.flac"))
        // An upper-case .LRC sidecar already counts as lyrics for One.
        Files.writeString(music.resolve("Band/Split/01.LRC"), "[00:00.00] hi")
        val vm = DoctorFixtures.viewModel(scope, dir, tracks, online = online, serverLyrics = setOf("Two"))
        vm.chooseFolder(music)
        vm.findMissingLyrics().join()

        // Of the five songs, One already has lyrics, Two is found by the server, and Three becomes
        // the only review item. Remaining 0 and stopped false mean the run finished.
        assertEquals(LibraryDoctorSummary(checked = 5, withLyrics = 1, notFound = 1, foundByServer = 1, remaining = 0, stopped = false), vm.lyricsSummary.value)
        assertEquals(listOf("lyrics/Three"), vm.review.value.items.map { it.id })
        // Four requests in get, search order show that two songs went to lrclib, each with an
        // exact get before a search.
        assertEquals(listOf("/api/get", "/api/search", "/api/get", "/api/search"), (1..server.requestCount).map { server.takeRequest().requestUrl!!.encodedPath })
        vm.writeSelected().join()
        // The synced lyrics win over plainLyrics and are written with a trailing newline to a
        // lower-case 03.lrc.
        assertEquals("[00:01.00] la\n", Files.readString(music.resolve("Band/Split/03.lrc")))
        vm.undo(vm.history.value.single().correctionID).join()
        // Undoing the only history run deletes the created .lrc file.
        assertFalse(Files.exists(music.resolve("Band/Split/03.lrc")))
    }

    @Test
    fun `a split album's release is looked up on MusicBrainz and a folder cover is fetched online`() = runBlocking {
        // Song b is listed under al-2, so the folder holds a split album; only song a carries the
        // recording id.
        val tracks = listOf(song("a", "Band/Split/01.flac", recording), song("b", "Band/Split/02.flac").copy(albumId = "al-2"))
        val vm = DoctorFixtures.viewModel(scope, dir, tracks, online = online)
        vm.chooseFolder(music)
        vm.runChecks().join()
        val split = vm.doctor.issueStore.findings().single { it.check == LibraryDoctorCheck.SPLIT_ALBUMS }

        vm.lookupRelease(split).join()
        // Lookup state is kept per finding id, and both releases from the release search come back
        // in the order the server gave.
        val found = vm.lookups.states.value[split.id] as LookupService.LookupResult.Results
        assertEquals(listOf("r1", "r2"), found.releases.map { it.id })
        vm.useRelease(split, found.releases[1])
        // After useRelease every review item writes r2 as MUSICBRAINZ_ALBUM_ID, and after
        // writeSelected both files hold it.
        assertEquals(setOf("r2"), vm.review.value.items.map { (it.fix as LibraryDoctor.Fix.Tags).write.changes[TagField.MUSICBRAINZ_ALBUM_ID] }.toSet())
        vm.writeSelected().join()
        assertTrue(tracks.all { TagEditor.readTags(music.resolve(it.path!!))[TagField.MUSICBRAINZ_ALBUM_ID] == "r2" })

        vm.reviewCheck(LibraryDoctorCheck.MISSING_COVER).join()
        assertContentEquals(picture, (vm.review.value.items.single().fix as LibraryDoctor.Fix.CoverFile).bytes)
    }
}
