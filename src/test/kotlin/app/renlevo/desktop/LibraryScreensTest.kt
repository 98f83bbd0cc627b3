/*
 * Exercises the desktop library screens, their paging libraries, menus and shortcuts against a
 * MockWebServer that answers Subsonic REST calls. A test calls serve first. It installs a
 * dispatcher that records each request in a queue, returns the silent WAV for /rest/stream, wraps
 * the test's answer fragment in an ok subsonic-response envelope for everything else, and starts
 * the server. The helpers next and asked read that queue to check what the code sent. The helper
 * hub saves the server config so a new AppState signs in to the mock server. stop then releases
 * playback, cancels the shared scope, shuts the server down and deletes the files the hub leaves
 * in the data directory.
 */
package app.renlevo.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.dragAndDrop
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import app.renlevo.android.api.AppMode
import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSort
import app.renlevo.android.model.ExternalLinks
import app.renlevo.android.model.MusicBrainzLinks
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SongColumn
import app.renlevo.android.model.SortState
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCollection
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.scenes.AlbumsScreen
import app.renlevo.desktop.scenes.MenuItem
import app.renlevo.desktop.scenes.NowPlayingPage
import app.renlevo.desktop.scenes.PlaylistDetailScene
import app.renlevo.desktop.scenes.RadioStationsPage
import app.renlevo.desktop.scenes.TrackInfoPanel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Opting in at class level covers the experimental Compose test calls such as runComposeUiTest,
 * rightClick and dragAndDrop used across the tests.
 */
@OptIn(ExperimentalTestApi::class)
class LibraryScreensTest {
    /**
     * Shared by every hub and library a test builds. The SupervisorJob keeps one failing child
     * from cancelling the rest, and stop cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Started only inside serve and shut down in stop, so each test installs its answers before
     * anything signs in.
     */
    private val server = MockWebServer()
    /**
     * Filled by the dispatcher on the server's threads. next removes entries as it polls, while
     * asked only reads them, so asked never sees a request that next has already taken.
     */
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Set by hub and by the radio test so stop can release that hub's playback; it stays null when
     * a test builds no hub.
     */
    private var app: AppState? = null

    private val silence = ByteArrayOutputStream().also { wav ->
        val format = AudioFormat(8000f, 16, 1, true, false)
        // The format has 2 bytes per frame, so 80_000 zero bytes make 40_000 frames, and 40_000
        // frames at 8000 Hz last 5 seconds.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(80_000)), format, 40_000), AudioFileFormat.Type.WAVE, wav)
    }.toByteArray()

    /**
     * answer returns only the JSON members that follow status and version, each with a leading
     * comma, or an empty string for a bare ok. For example, an answer of "" is served as
     * {"subsonic-response":{"status":"ok","version":"1.16.1"}}.
     */
    private fun serve(answer: (RecordedRequest) -> String) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before the path check, so stream requests also reach the queue and have
                // to be skipped by next and filtered out by the tests that list requests.
                requests.add(request)
                // A song plays as five seconds of silence.
                if (request.requestUrl!!.encodedPath == "/rest/stream") return MockResponse().setBody(Buffer().write(silence))
                // The fragment is spliced in raw, so an answer such as ,"playlists":{…} becomes a
                // sibling of status inside subsonic-response.
                return MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1"${answer(request)}}}""")
            }
        }
        server.start()
    }

    /**
     * Builds a new SubsonicClient for the mock server's root URL as ann with password pw on every
     * call. The libraries receive it as the function reference ::client.
     */
    private fun client() = SubsonicClient(ServerConfig(server.url("/").toString(), "ann", "pw"), OkHttpClient())

    /**
     * Discards requests for other paths until one for /rest/path arrives. Each poll waits up to 5
     * seconds, so the overall wait can run longer while unrelated requests keep arriving.
     */
    private fun next(path: String): RecordedRequest {
        while (true) {
            val request = assertNotNull(requests.poll(5, TimeUnit.SECONDS), "no $path request")
            if (request.requestUrl!!.encodedPath == "/rest/$path") return request
        }
    }

    /**
     * Returns the first value of the query parameter, or null when it is absent. Repeated names
     * such as songIdToAdd need queryParameterValues instead.
     */
    private fun RecordedRequest.param(name: String) = requestUrl!!.queryParameter(name)

    /** Whether the server was asked [path], with [check] holding for the request. */
    private fun asked(path: String, check: (RecordedRequest) -> Boolean = { true }) =
        requests.any { it.requestUrl!!.encodedPath == "/rest/$path" && check(it) }

    /** The hub signed in to the server. */
    private fun hub(): AppState {
        // The directory may not exist yet. Removing pending.json means the new hub does not start
        // with a pending file left by an earlier test.
        DataDirectories.dataDir().toFile().mkdirs()
        Files.deleteIfExists(DataDirectories.dataDir().resolve("pending.json"))
        // Saved before AppState is constructed, so the hub finds this server when it starts.
        SecretStore().save(ServerConfig(server.url("/").toString(), "ann", "pw"))
        return AppState(scope).also { app = it }
    }

    /**
     * For example, songs("1", "2") gives {"id":"1","title":"Song 1"},{"id":"2","title":"Song 2"},
     * ready to sit inside a JSON array.
     */
    private fun songs(vararg ids: String) = ids.joinToString(",") { """{"id":"$it","title":"Song $it"}""" }

    /**
     * Polls read every 10 ms until done accepts a value, then returns a fresh read. That read
     * could differ if the state changed in between. withTimeout throws after 5 seconds.
     */
    private suspend fun <T> awaitValue(read: () -> T, done: (T) -> Boolean): T = withTimeout(5_000) {
        while (!done(read())) delay(10)
        read()
    }

    /**
     * The data directory is shared, not per test. Deleting servers.json, pending.json and
     * queue.json keeps one test's files from carrying over into the next.
     */
    @AfterTest
    fun stop() {
        app?.playback?.release()
        scope.cancel()
        server.shutdown()
        Files.deleteIfExists(DataDirectories.dataDir().resolve("servers.json"))
        Files.deleteIfExists(DataDirectories.dataDir().resolve("pending.json"))
        Files.deleteIfExists(DataDirectories.dataDir().resolve("queue.json"))
    }

    @Test
    fun collectionsAndTheTableSortOrderTheSongs() {
        val a = Track("a", "beta", artist = "Zed", duration = 30, playCount = 2, created = "2024-01-02T00:00:00Z", starredAt = "x")
        val b = Track("b", "Alpha", artist = "amy", album = "Two", duration = 90, playCount = 0)
        val c = Track("c", "gamma", artist = "Amy", album = "One", duration = null, playCount = 7, created = "2024-03-01T00:00:00Z")
        val all = listOf(a, b, c)
        // Only a has starredAt, so FAVORITES keeps just a. MOST_PLAYED puts c (7 plays) before a
        // (2) and leaves out b, which has 0 plays.
        assertEquals(listOf("a"), TrackCollection.FAVORITES.select(all).map { it.id })
        assertEquals(listOf("c", "a"), TrackCollection.MOST_PLAYED.select(all).map { it.id })
        // The newest first; a song without an added date last.
        assertEquals(listOf("c", "a", "b"), TrackCollection.RECENTLY_ADDED.select(all).map { it.id })
        // A key that matches no collection falls back to ALL.
        assertEquals(TrackCollection.ALL, TrackCollection.fromKey("gone"))
        // A header click sorts up, then down, then back to the server's order.
        val up = SortState.next(null, SongColumn.TITLE)
        assertEquals(SortState(SongColumn.TITLE, true), up)
        assertEquals(SortState(SongColumn.TITLE, false), SortState.next(up, SongColumn.TITLE))
        assertNull(SortState.next(SortState(SongColumn.TITLE, false), SongColumn.TITLE))
        assertEquals(SortState(SongColumn.ARTIST, true), SortState.next(SortState(SongColumn.TITLE, false), SongColumn.ARTIST))
        // Title ascending gives Alpha (b), beta (a), gamma (c).
        assertEquals(listOf("b", "a", "c"), SortState.applySort(up, all).map { it.id })
        // Ties on the artist (case aside) go by album; songs without the value stay last either way.
        assertEquals(listOf("c", "b", "a"), SortState.applySort(SortState(SongColumn.ARTIST), all).map { it.id })
        // Duration descending puts b (90) before a (30). c has no duration and stays last even in
        // descending order.
        assertEquals(listOf("b", "a", "c"), SortState.applySort(SortState(SongColumn.DURATION, false), all).map { it.id })
        assertEquals(all, SortState.applySort(null, all))
    }

    @Test
    fun theMenusOpenTheRightPagesOnTheWeb() {
        // Spaces are encoded as +, the parentheses as %28 and %29, and the slash in AC/DC as %2F
        // so it is not read as a path step.
        assertEquals("https://www.last.fm/music/Aurora+Tones/_/Dawn+Chorus+%28Live%29", ExternalLinks.lastFmUrl("Aurora Tones", "Dawn Chorus (Live)"))
        assertEquals("https://www.last.fm/music/AC%2FDC", ExternalLinks.lastFmUrl("AC/DC"))
        // A blank artist gives no Last.fm link at all.
        assertNull(ExternalLinks.lastFmUrl(" ", "Song"))
        // With a MusicBrainz artist id the artist page is linked; with null the link is a search
        // for the name.
        assertEquals("https://listenbrainz.org/artist/mb-1/", ExternalLinks.listenBrainzUrl("mb-1", "Aurora Tones"))
        assertEquals("https://listenbrainz.org/search/?search_type=artist&search_term=Aurora+Tones", ExternalLinks.listenBrainzUrl(null, "Aurora Tones"))
        assertEquals("https://musicbrainz.org/recording/rec-1", MusicBrainzLinks.urlFor(MusicBrainzLinks.RECORDING, "rec-1"))
        // The stand-in and many servers send an empty MusicBrainz id: no menu item then.
        assertNull(MusicBrainzLinks.urlFor(MusicBrainzLinks.RELEASE, ""))
    }

    @Test
    fun songsLoadPageByPageUntilAShortPage() = runBlocking {
        serve { request ->
            when (request.requestUrl!!.encodedPath) {
                "/rest/search3" -> if (request.param("songOffset") == null) ""","searchResult3":{"song":[${songs("1", "2")}]}"""
                else ""","searchResult3":{"song":[${songs("3")}]}"""
                "/rest/getStarred2" -> ""","starred2":{"song":[${songs("9")}]}"""
                else -> ""
            }
        }
        // With pageSize 2, a two-song first page counts as full, so paging goes on. The folder
        // lambda supplies the f1 that must appear as musicFolderId.
        val library = SongsLibrary(scope, ::client, { listOf("f1") }, pageSize = 2)
        library.start(TrackCollection.ALL)
        val first = next("search3")
        // The first page is sent with an empty query and no songOffset, and the serve branch above
        // relies on that absent offset to tell the pages apart.
        assertEquals("", first.param("query"))
        assertEquals("2", first.param("songCount"))
        assertEquals("f1", first.param("musicFolderId"))
        val page = awaitValue({ library.state.value }) { !it.loading }
        assertEquals(listOf("1", "2"), page.tracks.map { it.id })
        assertFalse(page.endReached)
        library.loadMore()
        // The offset equals the number of songs already loaded: 2.
        assertEquals("2", next("search3").param("songOffset"))
        // A page shorter than the page size ends the paging: no more requests.
        val done = awaitValue({ library.state.value }) { !it.loading }
        assertEquals(listOf("1", "2", "3"), done.tracks.map { it.id })
        assertTrue(done.endReached)
        // Calling loadMore once endReached is true must not start another load.
        library.loadMore()
        assertFalse(library.state.value.loading)
        // The favourites are one load of the starred songs.
        library.setCollection(TrackCollection.FAVORITES)
        // FAVORITES switches the source to getStarred2 instead of search3 paging.
        next("getStarred2")
        assertEquals(listOf("9"), awaitValue({ library.state.value }) { !it.loading }.tracks.map { it.id })
    }

    @Test
    fun albumsFollowTheSortAndARecordLabelIsFoundAcrossPages() = runBlocking {
        // For example, album(7, "Tone Records") gives {"id":"al7","name":"Album
        // 7","recordLabels":[{"name":"Tone Records"}]}, and a null label leaves the recordLabels
        // member out.
        fun album(i: Int, label: String?) = """{"id":"al$i","name":"Album $i"${label?.let { ""","recordLabels":[{"name":"$it"}]""" } ?: ""}}"""
        serve { request ->
            val offset = request.param("offset")?.toInt() ?: 0
            when {
                // Pages of size 500 serve the label search. The page at offset 0 is full and has
                // only al7 labelled. The next page holds two albums, so it is short and ends the
                // search. The expected al600 shows that the label match ignores case.
                request.param("size") == "500" && offset == 0 ->
                    ""","albumList2":{"album":[${(0 until 500).joinToString(",") { album(it, if (it == 7) "Tone Records" else null) }}]}"""
                request.param("size") == "500" -> ""","albumList2":{"album":[${album(600, "tone records")},${album(601, "Other")}]}"""
                else -> ""","albumList2":{"album":[${album(1, null)}]}"""
            }
        }
        val library = AlbumsLibrary(scope, ::client, { emptyList() })
        library.start()
        // The default sort is sent as type alphabeticalByName, and RECENTLY_ADDED is sent as
        // newest.
        assertEquals("alphabeticalByName", next("getAlbumList2").param("type"))
        library.setSort(AlbumSort.RECENTLY_ADDED)
        assertEquals("newest", next("getAlbumList2").param("type"))
        val found = library.albumsOfLabel("Tone Records")
        assertEquals(listOf("al7", "al600"), found.map(Album::id))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun getInfoShowsThePlayCountUnderPlays() = runComposeUiTest {
        // playCount 3 adds a Plays row with the value 3. This track shows no Original Date or
        // Download Quality rows.
        setContent { TrackInfoPanel(Track("t1", "One", year = 2001), onDismiss = {}, playCount = 3, contentUri = "file:///music/one.flac") }
        onNodeWithText("Plays").assertExists()
        onNodeWithText("3").assertExists()
        onNodeWithText("Original Date").assertDoesNotExist()
        onNodeWithText("Download Quality").assertDoesNotExist()
    }

    @Test
    fun menusActOnTheirTargets() = runBlocking {
        serve { request ->
            when (request.requestUrl!!.encodedPath) {
                "/rest/getPlaylist" -> ""","playlist":{"id":"p1","name":"Mix","entry":[${songs("t1")}]}"""
                else -> ""
            }
        }
        val hub = hub()
        val actions = hub.libraryActions
        val t1 = Track("t1", "One", albumId = "al1", artistId = "ar1")
        val t2 = Track("t2", "Two", albumId = "al1")
        // The action of the item called [label], in the menu or one of its submenus.
        fun List<MenuItem>.labelled(label: String): () -> Unit =
            (this + filterIsInstance<MenuItem.SubmenuItem>().flatMap { it.subItems }).firstNotNullOf { item ->
                when (item) {
                    is MenuItem.ToggleItem -> item.onClick.takeIf { item.label == label }
                    is MenuItem.ChoiceItem -> item.onClick.takeIf { item.label == label }
                    else -> null
                }
            }
        val menu = actions.trackMenu(t1, listOf(t1, t2), 0)
        // Show Album and Show Artist open the detail pages over the destination; Back leaves them.
        menu.labelled("Show Album")()
        assertEquals(LibraryDetail.Album("al1"), hub.detail.value)
        menu.labelled("Show Artist")()
        assertEquals(LibraryDetail.Artist("ar1"), hub.detail.value)
        // The detail pages stack: Artist sits over Album. Each closeDetail pops one page and
        // returns true, and it returns false once nothing is open.
        assertTrue(hub.closeDetail())
        assertEquals(LibraryDetail.Album("al1"), hub.detail.value)
        assertTrue(hub.closeDetail())
        assertNull(hub.detail.value)
        assertFalse(hub.closeDetail())
        // Favourite and Rate go to the server at once.
        menu.labelled("Favorite")()
        assertEquals("t1", next("star").param("id"))
        // The star is already reflected locally by the time the star request has reached the
        // server.
        assertTrue(actions.isStarred("t1", false))
        menu.labelled("4 stars")()
        next("setRating").let { assertEquals("4", it.param("rating")); assertEquals("t1", it.param("id")) }
        menu.labelled("Get Info")()
        assertEquals(t1, actions.infoTrack.value)
        // Adding to a playlist that holds one of the songs asks first; "only the new ones" adds the other.
        actions.selectionMenu(listOf(t1, t2)).labelled("Add to Playlist")()
        assertEquals(listOf(t1, t2), actions.playlistRequest.value?.tracks)
        // The getPlaylist answer holds t1, so of t1 and t2 only t1 is reported as a duplicate.
        actions.chooseTarget(Playlist("p1", "Mix"), listOf(t1, t2))
        val asked = awaitValue({ actions.duplicateAdd.value }) { it != null }!!
        assertEquals(listOf("t1"), asked.split.duplicates)
        actions.resolveDuplicates(onlyNew = true)
        // With onlyNew, the update carries just t2 as songIdToAdd.
        val update = next("updatePlaylist")
        assertEquals("p1", update.param("playlistId"))
        assertEquals(listOf("t2"), update.requestUrl!!.queryParameterValues("songIdToAdd"))
        // Offline, a star waits in the sync queue.
        AppMode.setOfflineMode(true)
        try {
            actions.setFavorite(FavoriteKind.ALBUM, "al1", true)
        } finally {
            AppMode.setOfflineMode(false)
        }
        // Offline, no star request is checked; the album shows up instead as a pending favourite
        // with itemId al1.
        assertEquals(listOf("al1"), hub.syncQueue.getPendingFavorites().map { it.itemId })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theRadioPageAddsAStationOnTheServerAndDeletesOne() = runComposeUiTest {
        serve { request ->
            when (request.requestUrl!!.encodedPath) {
                "/rest/getInternetRadioStations" -> ""","internetRadioStations":{"internetRadioStation":[{"id":"rs-1","name":"Tone FM","streamUrl":"http://media.test/tone.wav"}]}"""
                else -> ""
            }
        }
        // The same sign-in as hub's last two steps, without the data directory setup.
        SecretStore().save(ServerConfig(server.url("/").toString(), "ann", "pw"))
        val hub = AppState(scope).also { app = it }
        setContent { RadioStationsPage(hub) }
        onNodeWithText("Add Station").performClick()
        onNode(hasSetTextAction()).performTextInput("Tone FM")
        onNodeWithText("Next").performClick()
        // No address, no next step.
        onNodeWithText("Next").performClick()
        // Still on the address step after the second Next with an empty field.
        onNodeWithText("Stream Address").assertExists()
        onNode(hasSetTextAction()).performTextInput("http://media.test/tone.wav")
        onNodeWithText("Next").performClick()
        onNodeWithText("Add").performClick()
        waitForIdle()
        val created = next("createInternetRadioStation")
        // homepageUrl is never entered, so the request omits it and param returns null.
        assertEquals(listOf("Tone FM", "http://media.test/tone.wav", null), listOf("name", "streamUrl", "homepageUrl").map { created.param(it) })
        // Waits for the station list reloaded from getInternetRadioStations to show Tone FM.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Tone FM").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Tone FM").performMouseInput { rightClick() }
        onNodeWithText("Delete").performClick()
        // Delete is pressed twice, the second time on a node that only appears after the first
        // press, before the deleteInternetRadioStation request is expected.
        onNodeWithText("Delete").performClick()
        waitForIdle()
        assertEquals("rs-1", next("deleteInternetRadioStation").param("id"))
    }

    @Test
    fun theLibraryFilterLeavesTheStarredOrTheDownloaded() = runBlocking {
        serve { request ->
            if (request.requestUrl!!.encodedPath != "/rest/getStarred2") ""
            else ""","starred2":{"artist":[{"id":"ar1","name":"Amy"}],"album":[{"id":"al1","name":"One"}],"song":[${songs("t1")}]}"""
        }
        val hub = hub()
        hub.libraryFilter.value = FilterType.FAVOURITES
        // Waiting for non-empty albums, not just a non-null value, skips anything published before
        // the starred lists arrive.
        val starred = awaitValue({ hub.filteredLibrary.value }) { it?.albums?.isNotEmpty() == true }!!
        assertEquals(listOf("ar1", "al1", "t1"), listOf(starred.artists.single().id, starred.albums.single().id, starred.tracks.single().id))
        // The Albums page's filter field keeps the starred ones of the server's results.
        val results = listOf(Album("al2", "Two"), Album("al1", "One"))
        // Of the server's results al2 and al1, only al1 is in the starred albums. With null as the
        // starred list, the results come back unchanged.
        assertEquals(listOf("al1"), filterLibrary(results, starred.albums, true, Album::id).map(Album::id))
        assertEquals(results, filterLibrary(results, null, true, Album::id))
        hub.libraryFilter.value = FilterType.DOWNLOADS
        // Waits for a value that differs from the starred one, compared by equality, which is the
        // downloads view.
        val downloaded = awaitValue({ hub.filteredLibrary.value }) { it != null && it != starred }!!
        // The downloaded tracks must match the hub's download records in the same order, whatever
        // that hub holds.
        assertEquals(hub.downloadedRecords.value.map { it.trackId }, downloaded.tracks.map(Track::id))
        hub.libraryFilter.value = FilterType.ALL
        // Going back to ALL clears the filtered view to null.
        assertNull(awaitValue({ hub.filteredLibrary.value }) { it == null })
    }

    @Test
    fun aStarOrARatingGivenAnywhereShowsOnNowPlayingAndBack() = runComposeUiTest {
        serve { "" }
        val hub = hub()
        val song = Track("t1", "One", duration = 5)
        // The queue starts before the content is set, so Now Playing has a current song whose
        // heart can appear.
        hub.playback.startQueue(listOf(song))
        setContent { NowPlayingPage(hub) {} }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription("Add to Favorites").fetchSemanticsNodes().isNotEmpty() }
        // A song row's heart and rating show on Now Playing at once.
        hub.libraryActions.toggleFavorite(song)
        hub.libraryActions.rate(listOf("t1"), 3)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription("Remove from Favorites").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Clear rating").assertExists()
        // Now Playing's heart and stars are what the rows read.
        onNodeWithContentDescription("Remove from Favorites").performClick()
        onNodeWithContentDescription("Rate 5").performMouseInput { click() }
        waitForIdle()
        assertFalse(hub.libraryActions.isStarred("t1", true))
        assertEquals(5, hub.libraryActions.ratingOf("t1", null))
        // The stream requests and anything else are filtered out; only the favourite and rating
        // calls are kept.
        val sent = requests.map { it.requestUrl!!.encodedPath.removePrefix("/rest/") }.filter { it in setOf("star", "unstar", "setRating") }
        // Sorted because the four calls may reach the server in any order: setRating for 3 and for
        // 5, one star and one unstar.
        assertEquals(listOf("setRating", "setRating", "star", "unstar"), sent.sorted())
    }

    @Test
    fun theFilteredAlbumsTakeThePageSort() = runComposeUiTest {
        serve { request ->
            if (request.requestUrl!!.encodedPath != "/rest/getStarred2") ""
            else ""","starred2":{"album":[{"id":"al1","name":"Zulu","created":"2024-01-01T00:00:00Z"},{"id":"al2","name":"Alpha","created":"2020-01-01T00:00:00Z"},{"id":"al3","name":"Mid","created":"2022-01-01T00:00:00Z"}]}"""
        }
        val hub = hub()
        hub.libraryFilter.value = FilterType.FAVOURITES
        setContent { AlbumsScreen(hub) }
        // The album names in their places on the grid, row by row.
        fun shown() = listOf("Alpha", "Mid", "Zulu").map { it to onNodeWithText(it).fetchSemanticsNode().positionInRoot }
            .sortedWith(compareBy({ it.second.y }, { it.second.x })).map { it.first }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Zulu").fetchSemanticsNodes().isNotEmpty() }
        // The default name sort gives Alpha, Mid, Zulu.
        assertEquals(listOf("Alpha", "Mid", "Zulu"), shown())
        // The newest first, as the server's list would give them.
        hub.albumsLibrary.setSort(AlbumSort.RECENTLY_ADDED)
        waitForIdle()
        // Sorted by created, newest first: Zulu (2024), Mid (2022), Alpha (2020).
        assertEquals(listOf("Zulu", "Mid", "Alpha"), shown())
    }

    @Test
    fun singlesWhileBrowsingDownloadsOnlySayHowToSeeThem() = runComposeUiTest {
        serve { "" }
        val hub = hub()
        // The setting is set back in finally, so it is undone even if an assertion fails.
        hub.settingsStore.update { it.copy(playback = it.playback.copy(downloadedOnlyBrowsing = true)) }
        try {
            setContent { RecentlyReleasedScreen(hub) }
            onNodeWithText("Singles").performClick()
            onNodeWithText("Showing downloaded music only").assertExists()
        } finally {
            hub.settingsStore.update { it.copy(playback = it.playback.copy(downloadedOnlyBrowsing = false)) }
        }
    }

    @Test
    fun theRatingKeysRateThePlayingSongAndRefreshReloadsThePlaylists() = runBlocking {
        // Captured by the dispatcher lambda, so changing it later changes what the next
        // getPlaylists call returns.
        var listed = ""
        serve { request -> if (request.requestUrl!!.encodedPath == "/rest/getPlaylists") ""","playlists":{"playlist":[$listed]}""" else "" }
        val hub = hub()
        val keys = appShortcuts(hub, {}, {}, {}, {}, {})
        hub.playback.startQueue(listOf(Track("t1", "One", duration = 5)))
        // Waits until t1 is playing, because the rating keys act on the playing song.
        awaitValue({ hub.playback.playbackState.value }) { it.isPlaying && it.track?.id == "t1" }
        // Ctrl+Alt+4 is handled, so it returns true and sends rating 4 for t1.
        assertTrue(handleShortcut(true, Key.Four, ctrl = true, shift = false, alt = true, callbacks = keys))
        next("setRating").let { assertEquals("t1", it.param("id")); assertEquals("4", it.param("rating")) }
        // A playlist made elsewhere shows after Ctrl+R.
        listed = """{"id":"p9","name":"New"}"""
        assertTrue(handleShortcut(true, Key.R, ctrl = true, shift = false, alt = false, callbacks = keys))
        awaitValue({ hub.serverSession.playlists.value }) { list -> list.any { it.id == "p9" } }
        // Maps each palette command's label to the shortcut text it shows.
        val palette = paletteCommands(keys, emptyList()).associate { it.label() to it.shortcut() }
        assertEquals("Ctrl+Alt+4", palette["Rate the playing track 4 stars"])
        assertEquals("Ctrl+Alt+0", palette["Remove the rating"])
        assertEquals("Ctrl+R", palette["Refresh"])
    }

    @Test
    fun homeLoadsAgainForTheMusicFolderChosen() = runComposeUiTest {
        serve { "" }
        val hub = hub()
        // All libraries are selected before content is set and again in finally, so the switch to
        // f2 does not outlive the test.
        hub.selectAllLibraries()
        try {
            setContent { HomeScreen(hub) }
            waitUntil(timeoutMillis = 5_000) { asked("getAlbumList2") }
            // Waits until a shelf has an updatedAt, so the first load has finished before the
            // folder changes and the f2 request can only come from a reload.
            waitUntil(timeoutMillis = 5_000) { hub.home.shelves.value.values.any { it.updatedAt != null } }
            hub.settingsStore.update { it.copy(selectedLibraryIds = listOf("f2")) }
            // asked is used here because no next call has removed the requests from the queue.
            waitUntil(timeoutMillis = 5_000) { asked("getAlbumList2") { it.param("musicFolderId") == "f2" } }
        } finally {
            hub.selectAllLibraries()
        }
    }

    @Test
    fun aSongDraggedOnThePlaylistPageKeepsItsPlaceOnTheServer() = runComposeUiTest {
        serve { request ->
            if (request.requestUrl!!.encodedPath != "/rest/getPlaylist") ""
            else ""","playlist":{"id":"p1","name":"Mix","owner":"ann","entry":[${songs("t1", "t2", "t3")}]}"""
        }
        val hub = hub()
        setContent { PlaylistDetailScene(hub, "p1") {} }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Song t3").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Reorder").performClick()
        // The first song dragged past the last row lands last.
        onAllNodesWithContentDescription("Drag to move")[0].performMouseInput { dragAndDrop(center, center + Offset(0f, 2_000f)) }
        waitUntil(timeoutMillis = 5_000) { asked("createPlaylist") }
        // The new order is saved through createPlaylist with playlistId p1, listing every song as
        // songId values.
        val save = requests.first { it.requestUrl!!.encodedPath == "/rest/createPlaylist" }
        assertEquals("p1", save.param("playlistId"))
        assertEquals(listOf("t2", "t3", "t1"), save.requestUrl!!.queryParameterValues("songId"))
    }

    @Test
    fun theAlbumsGridBadgesTheAlbumsTheLastCheckNamed() = runComposeUiTest {
        serve { request ->
            if (request.requestUrl!!.encodedPath != "/rest/getAlbumList2") ""
            else ""","albumList2":{"album":[{"id":"al1","name":"Album 1"},{"id":"al2","name":"Album 2"}]}"""
        }
        val hub = hub()
        val doctor = hub.libraryDoctor
        // One MIXED_COVERS finding naming only al1, so exactly one of the two albums should carry
        // the badge.
        doctor.doctor.issueStore.publish(listOf(LibraryDoctorFinding("f1", LibraryDoctorCheck.MIXED_COVERS, "Album 1", "Amy", listOf("al1"))))
        val badge = "Library Doctor found a problem with this album"
        try {
            doctor.setShowCoverBadges(true)
            setContent { AlbumsScreen(hub) }
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Album 2").fetchSemanticsNodes().isNotEmpty() }
            onAllNodesWithContentDescription(badge).assertCountEquals(1)
            doctor.setShowCoverBadges(false)
            waitForIdle()
            onAllNodesWithContentDescription(badge).assertCountEquals(0)
        } finally {
            // The badge setting and the published findings are reset in finally, so other tests'
            // grids show no badges.
            doctor.setShowCoverBadges(false)
            doctor.doctor.issueStore.publish(emptyList())
        }
    }
}
