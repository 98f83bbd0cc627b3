/*
 * Tests library browsing: artist and genre grouping, Home section order and shelves, song and
 * single ordering, mixes, listening seeds, artist and genre pages, and folder navigation. Pure
 * helpers are called directly. HomeFeed and DirectoryBrowser run in an IO coroutine scope against
 * a MockWebServer whose dispatcher each test sets through serve. Every answered call bumps a
 * counter under a key the test chooses, so a test can assert how often a list was fetched. waitFor
 * polls the state flows until the background loads settle.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistAlbumSort
import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.ArtistSort
import app.renlevo.android.model.Genre
import app.renlevo.android.model.GenreCategory
import app.renlevo.android.model.GenreFilters
import app.renlevo.android.model.LoadFailure
import app.renlevo.android.model.SectionBadge
import app.renlevo.android.model.SeedSong
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SimilarTracksProvider
import app.renlevo.android.model.SinglesResult
import app.renlevo.android.model.Track
import app.renlevo.android.model.groupArtists
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.scenes.DirectoryFolder
import app.renlevo.desktop.scenes.GenreGrouping
import app.renlevo.desktop.scenes.HomeSection
import app.renlevo.desktop.scenes.HomeSectionHelper
import app.renlevo.desktop.scenes.SectionKind
import app.renlevo.desktop.scenes.ShelfKind
import app.renlevo.desktop.scenes.isSectionShown
import app.renlevo.desktop.scenes.setSectionEnabled
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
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

class LibraryBrowseTest {
    private val server = MockWebServer().apply { start() }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Counters keyed by the names serve is given. The map is concurrent because the dispatcher
     * runs on the server's threads.
     */
    private val calls = ConcurrentHashMap<String, AtomicInteger>()

    @AfterTest
    fun stop() {
        scope.cancel()
        server.shutdown()
    }

    private val client = SubsonicClient(ServerConfig(server.url("/").toString(), "ann", "secret"), OkHttpClient())

    /** Answers each REST call with [answers]' body for it (an error for an unknown one), counting calls by key. */
    private fun serve(answers: (RecordedRequest) -> Pair<String, String>?) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A call the test does not answer gets the failed envelope with the message not
                // found, and is not counted.
                val (key, payload) = answers(request) ?: return MockResponse().setBody(
                    """{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":70,"message":"not found"}}}""",
                )
                calls.getOrPut(key) { AtomicInteger() }.incrementAndGet()
                return MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1",$payload}}""")
            }
        }
    }

    /**
     * The last path segment without a trailing .view, so the REST method name matches either URL
     * form.
     */
    private fun RecordedRequest.method() = requestUrl!!.pathSegments.last().removeSuffix(".view")

    private fun RecordedRequest.param(name: String) = requestUrl!!.queryParameter(name)

    private val noSimilar = object : SimilarTracksProvider<Track> {
        override suspend fun findSimilar(seed: SeedSong, seedArtistName: String): List<Track> = emptyList()
    }

    /**
     * Polls every 10 ms and throws a timeout after five seconds, so a load that never settles
     * fails the test instead of hanging it.
     */
    private suspend fun waitFor(check: () -> Boolean) = withTimeout(5_000) { while (!check()) delay(10) }

    @Test
    fun artistsGroupUnderTheirLetterOnlyInAnOrderByName() {
        // albumCount is the list index, 0 to 4, so the album sort has distinct counts to order by.
        val artists = listOf("the Beatles", "Élan", "abba", "2Pac", "Björk").mapIndexed { i, name -> Artist("$i", name, albumCount = i) }
        val byName = ArtistSort.NAME.sorted(artists)
        // The expected order shows that a leading the is skipped, case is ignored, digits come
        // first, and an accented letter sorts with its base letter.
        assertEquals(listOf("2Pac", "abba", "the Beatles", "Björk", "Élan"), byName.map { it.name })
        // Digits gather under #, and the two names filed under B share one group.
        assertEquals(listOf("#" to 1, "A" to 1, "B" to 2, "E" to 1), groupArtists(byName, ArtistSort.NAME).map { it.letter to it.artists.size })
        val byAlbums = ArtistSort.MOST_ALBUMS.sorted(artists)
        // Album counts descend 4, 3, 2, 1, 0.
        assertEquals(listOf("Björk", "2Pac", "abba", "Élan", "the Beatles"), byAlbums.map { it.name })
        // A sort other than by name gives a single group with an empty letter.
        assertEquals(listOf(""), groupArtists(byAlbums, ArtistSort.MOST_ALBUMS).map { it.letter })
    }

    @Test
    fun genreTreeGathersNamesUnderTheirFirstPart() {
        val genres = listOf(Genre("Rock", songCount = 10), Genre("Rock - Indie", songCount = 3), Genre("Jazz - Bebop", songCount = 2), Genre("Jazz - Cool", songCount = 4))
        // Grouped mode with LITERAL naming splits each name on the separator passed in.
        val tree = GenreFilters.applyFilters(genres, true, GenreFilters.LITERAL, " - ")
        assertEquals(listOf("Rock", "Jazz"), tree.map { it.name })
        val (rock, jazz) = tree
        // Rock exists as a genre of its own, so it is not a group, and its count is its own 10
        // songs rather than a sum.
        assertFalse(rock.isGroup)
        assertEquals(10, rock.count)
        assertEquals(listOf("Indie"), rock.children.map { it.name })
        assertTrue(jazz.isGroup)
        // Jazz has no genre of its own, so it becomes a group. Its count sums its children, 2 + 4
        // = 6, and the children keep their full names as ids.
        assertEquals(6, jazz.count)
        assertEquals(listOf("Jazz - Bebop", "Jazz - Cool"), jazz.children.map { it.id })
        assertEquals("Jazz", jazz.children.first().category)
        // With a mode other than LITERAL, a child is named by its full genre name.
        assertEquals("Rock - Indie", GenreFilters.applyFilters(genres, true, "full", " - ").first().children.single().name)
        // Ungrouped, all four genres stay flat.
        assertEquals(4, GenreFilters.applyFilters(genres, false, GenreFilters.LITERAL, " - ").size)
    }

    @Test
    fun genresAreFilteredThenOrderedByTheChosenCategory() {
        val genres = listOf(Genre("Rock", 2, 10), Genre("Post-Rock", 5, 40), Genre("Jazz", 9, 30))
        // The query matches inside the name regardless of case, so it finds both genres containing
        // rock.
        assertEquals(listOf("Post-Rock", "Rock"), GenreGrouping.filter(genres, "rock", GenreCategory.MOST_SONGS).map { it.name })
        // A blank query keeps every genre.
        assertEquals(listOf("Jazz", "Post-Rock", "Rock"), GenreGrouping.filter(genres, " ", GenreCategory.NAME).map { it.name })
        assertEquals(GenreCategory.MOST_ALBUMS, GenreCategory.fromKey("MOST_ALBUMS"))
        // An unknown key falls back to NAME.
        assertEquals(GenreCategory.NAME, GenreCategory.fromKey("gone"))
    }

    @Test
    fun homeSectionsFollowTheStoredOrderAndTheirSwitches() {
        val stored = DesktopSettings(homeSectionOrder = listOf("FAVORITED", "QUICK_PLAY", "NO_SUCH"))
        val ordered = HomeFeed.orderedSections(stored)
        // Known stored names come first in their stored order, the unknown name is dropped, and
        // the remaining sections follow.
        assertEquals(listOf(HomeSection.FAVORITED, HomeSection.QUICK_PLAY, HomeSection.PLAYLISTS), ordered.take(3))
        // No section is lost, whatever was stored.
        assertEquals(HomeSection.entries.toSet(), ordered.toSet())
        // An order of mix sections only is not a real order: the canonical one shows.
        val mixesOnly = DesktopSettings(homeSectionOrder = listOf("YOUR_MIXES", "MADE_FOR_YOU"))
        assertEquals(HomeSection.entries, HomeFeed.orderedSections(mixesOnly))
        // Dragging the first movable section to the third place moves only movable sections.
        val moved = HomeSectionHelper.moveSection(HomeSection.entries, 0, 2)
        assertEquals(listOf(HomeSection.HERO, HomeSection.QUICK_PLAY, HomeSection.YEAR_IN_REVIEW), moved.take(3))
        // YOUR_MIXES stays at the index equal to its ordinal after the move.
        assertEquals(HomeSection.YOUR_MIXES, moved[HomeSection.YOUR_MIXES.ordinal])

        val hidden = DesktopSettings().setSectionEnabled(HomeSection.MOST_PLAYED, false).setSectionEnabled(HomeSection.YOUR_MIXES, false)
        assertFalse(hidden.isSectionShown(HomeSection.MOST_PLAYED))
        assertFalse(hidden.isSectionShown(HomeSection.YOUR_MIXES))
        // Only MOST_PLAYED lands in hiddenHomeSections. YOUR_MIXES is hidden all the same, so its
        // switch is held elsewhere in the settings.
        assertEquals(listOf("MOST_PLAYED"), hidden.hiddenHomeSections)
        // Hiding a section also drops its shelf from the shelves Home loads.
        assertFalse(ShelfKind.MOST_PLAYED in HomeFeed.shelfSections(hidden))
        assertTrue(hidden.setSectionEnabled(HomeSection.MOST_PLAYED, true).isSectionShown(HomeSection.MOST_PLAYED))
    }

    @Test
    fun shelvesComeFromTheServersAlbumLists() {
        // Each shelf kind maps to one server album-list category.
        assertEquals(AlbumCategory.FREQUENT, HomeFeed.categoryFor(ShelfKind.MOST_PLAYED))
        assertEquals(AlbumCategory.RECENT, HomeFeed.categoryFor(ShelfKind.RECENTLY_PLAYED))
        assertEquals(AlbumCategory.NEWEST, HomeFeed.categoryFor(ShelfKind.RECENTLY_ADDED))
        assertEquals(AlbumCategory.RANDOM, HomeFeed.categoryFor(ShelfKind.RANDOM_PICKS))
        assertEquals(AlbumCategory.STARRED, HomeFeed.categoryFor(ShelfKind.FAVORITED))
    }

    @Test
    fun aNewSongReloadsTheHistoryShelvesOnceHomeWasShown() = runBlocking {
        // Every getAlbumList2 call is counted under its type parameter and answers with one album
        // named One.
        serve { r -> if (r.method() == "getAlbumList2") r.param("type")!! to """"albumList2":{"album":[{"id":"a1","name":"One"}]}""" else null }
        val feed = HomeFeed(scope, { client }, { emptyList() }, { DesktopSettings() }, { emptyList() }, { _, _ -> noSimilar })
        // This change comes before Home was shown.
        feed.onTrackChanged("t1")
        feed.start()
        // Waits until all five shelves are present and none is still loading.
        waitFor { feed.shelves.value.size == 5 && feed.shelves.value.values.none { it.loading } }
        assertEquals(listOf("One"), feed.shelves.value.getValue(ShelfKind.FAVORITED).albums.map { it.name })
        feed.onTrackChanged("t1")
        feed.onTrackChanged("t2")
        // The track changes after start lead to further fetches of the recent and frequent lists.
        waitFor { calls["recent"]?.get() == 2 && calls["frequent"]?.get() == 2 }
        // The starred and newest lists keep their single load from start.
        assertEquals(1, calls.getValue("starred").get())
        assertEquals(1, calls.getValue("newest").get())
        // No listening history: "Because you listened to" stays hidden, saying why.
        assertEquals(SectionBadge.NO_HISTORY, feed.becauseYouListened.value?.hiddenReason)
    }

    @Test
    fun allSongsFollowTheAlbumOrderAndSinglesAreShortReleases() {
        val albums = listOf(Album("old", "Old", year = 1999, songCount = 2), Album("new", "New", year = 2021, songCount = 9), Album("undated", "A Side"))
        val tracks = listOf(Track("o1", "o1", albumId = "old"), Track("o2", "o2", albumId = "old"), Track("n1", "n1", albumId = "new"), Track("x", "x"))
        // NEWEST puts the 2021 album before the 1999 one and keeps each album's track order. Songs
        // without an album come last.
        assertEquals(listOf("n1", "o1", "o2", "x"), ArtistBrowser.orderedSongs(tracks, albums, ArtistAlbumSort.NEWEST).map { it.id })
        // An album without a year sorts after the dated ones.
        assertEquals(listOf("Old", "New", "A Side"), ArtistAlbumSort.OLDEST.sorted(albums).map { it.name })
        // Only old is a single: 2 songs counts as short, 9 does not, and an album with no song
        // count does not qualify.
        assertEquals(listOf("old"), albums.filter(SinglesResult::isSingle).map { it.id })
        // An empty result gives nothing could be read, while one track with the counts below gives
        // some could not be read.
        assertEquals(LoadFailure.NOTHING_COULD_BE_READ, SinglesResult(emptyList(), 2, 2, false).status())
        assertEquals(LoadFailure.SOME_COULD_NOT_BE_READ, SinglesResult(tracks.take(1), 2, 1, false).status())
        val played = RecentReleases.Singles(listOf(Track("p", "p", playCount = 3), Track("u", "u")), 2, 0, loaded = true)
        // unplayedOnly drops p, which has 3 plays.
        assertEquals(listOf("u"), played.result(unplayedOnly = true)!!.tracks().map { it.id })
        // Singles that were never loaded give no result.
        assertNull(RecentReleases.Singles().result(false))
    }

    @Test
    fun shuffleMixChoicesStepThroughTheMixAndComeRound() {
        val mix = HomeFeed.ShuffleMixChoices((1..12).map { Track("$it", "Song $it") })
        assertEquals(listOf("1", "2", "3", "4", "5"), mix.choices.map { it.id })
        // Offsets advance by the five choices shown at a time.
        assertEquals(5, HomeFeed.nextChoiceOffset(0, 12))
        assertEquals(10, HomeFeed.nextChoiceOffset(5, 12))
        // At offset 10 only two tracks remain, so the last page is short.
        assertEquals(listOf("11", "12"), mix.copy(offset = 10).choices.map { it.id })
        // 10 + 5 passes 12, so the offset comes round to 0.
        assertEquals(0, HomeFeed.nextChoiceOffset(10, 12))
    }

    @Test
    fun listeningHistorySeedsCountEachSongsPlays() {
        val plays = listOf(RecordedPlay(1, "Song", "Band"), RecordedPlay(2, "song ", "band"), RecordedPlay(3, "Other", null))
        // Plays merge by title and artist, ignoring case and a trailing space, and the seed keeps
        // the first spelling.
        val seeds = HomeFeed.seedsOf(plays).associateBy { it.title }
        assertEquals(2, seeds.getValue("Song").playCount)
        assertEquals("Band", seeds.getValue("Song").artistName)
        // A play without an artist makes a seed with a null artist.
        assertNull(seeds.getValue("Other").artistName)
    }

    @Test
    fun artistPagesKeepGuestCreditsAndLibraryArtistsOnly() {
        val me = Artist("r1", "Nova")
        val hits = listOf(
            Track("s1", "Own", artistId = "r1", artist = "Nova", albumArtistId = "r1"),
            Track("s2", "Guest", artist = "Other feat. Nova", albumArtistId = "r2", credits = listOf(ArtistCredit("Other", "r2"), ArtistCredit("Nova", "r1"))),
            Track("s3", "Unrelated", artistId = "r3", artist = "Other", albumArtistId = "r3"),
        )
        // Only s2 is kept. s1 is the artist's own track and s3 never credits r1, while s2 credits
        // r1 on an album another artist owns.
        assertEquals(listOf("s2"), ArtistBrowser.appearances(me, hits).map { it.id })
        val known = listOf(me, Artist("r2", "Other"), Artist("r4", "Quiet"))
        // Similar names are matched to library artists regardless of case, names not in the
        // library are dropped, and the page's own id r1 is left out.
        val similar = ArtistBrowser.similarInLibrary(listOf(Artist("r2", "Other")), listOf("quiet", "Not Here", "Nova"), known, "r1")
        // The server-listed r2 comes first, then r4, matched from the name quiet.
        assertEquals(listOf("r2", "r4"), similar.map { it.id })
        // Tags are stripped, &amp; is decoded, <br/> becomes a newline, and the trailing Last.fm
        // link text is removed.
        assertEquals("Nova & co.\nsince 1999", ArtistBrowser.htmlToText("<b>Nova</b> &amp; co.<br/>since 1999 <a href=\"x\">Read more on Last.fm</a>"))
    }

    @Test
    fun genreArtistsComeFromTheAlbumCredits() {
        val albums = listOf(
            Album("a1", "One", artist = "Nova", artistId = "r1", coverArtId = "c1"),
            Album("a2", "Two", artist = "Nova", artistId = "r1", coverArtId = "c2"),
            Album("a3", "Three", artistCredits = listOf(ArtistCredit("Nova", "r1"), ArtistCredit("Guest"))),
        )
        val artists = GenreBrowser.creditedArtists(albums)
        // Credits are counted per album. Three albums credit the first artist, two through their
        // artist fields and one through its credit list. One album credits Guest, which has no id.
        assertEquals(listOf("Nova" to 3, "Guest" to 1), artists.map { it.name to it.albumCount })
        // The cover comes from the first album found for that artist.
        assertEquals("c1", artists.first().coverArtId)
    }

    @Test
    fun foldersOpenLevelByLevelAndTheBreadcrumbLeadsBack() = runBlocking {
        serve { r ->
            when (r.method()) {
                "getMusicFolders" -> "folders" to """"musicFolders":{"musicFolder":[{"id":1,"name":"Music"},{"id":2,"name":"Audiobooks"}]}"""
                "getIndexes" -> "index" to """"indexes":{"index":[{"name":"N","artist":[{"id":"r1","name":"Nova"}]}]}"""
                "getMusicDirectory" -> if (r.param("id") == "r1") {
                    "dir" to """"directory":{"id":"r1","name":"Nova","child":[{"id":"a1","title":"One","isDir":true},{"id":"s1","title":"Intro","isDir":false,"artist":"Nova","duration":61}]}"""
                } else null
                else -> null
            }
        }
        // Only folder id 1 is allowed, so the second music folder is left out of the root.
        val browser = DirectoryBrowser(scope, { client }, { listOf("1") })
        browser.start()
        waitFor { !browser.view.value.loading }
        assertEquals(listOf(DirectoryFolder("1", "Music")), browser.view.value.folders)
        assertEquals(SectionKind.ROOT, browser.view.value.kind)
        // At the root there is nothing to go back to.
        assertFalse(browser.back())

        browser.open(browser.view.value.folders.single())
        waitFor { !browser.view.value.loading }
        // Opening a music folder shows its index artists as folders.
        assertEquals(SectionKind.MUSIC_FOLDER, browser.view.value.kind)
        browser.open(browser.view.value.folders.single())
        waitFor { !browser.view.value.loading }
        val view = browser.view.value
        assertEquals(SectionKind.DIRECTORY, view.kind)
        // Crumbs run from the root through the folder to the open directory.
        assertEquals(listOf("Music Folders", "Music", "Nova"), view.crumbs.map { it.name })
        assertEquals(listOf("One"), view.folders.map { it.name })
        // Children split on isDir: One becomes a folder and Intro a song row.
        assertEquals(listOf("Intro"), view.rows.map { it.title })

        browser.open(view.folders.single())
        waitFor { !browser.view.value.loading }
        // The dispatcher does not answer for a1, so the server's error message is shown.
        assertEquals("not found", browser.view.value.error)
        // back leaves the failed level and returns true.
        assertTrue(browser.back())
        waitFor { !browser.view.value.loading }
        browser.openCrumb(0)
        waitFor { !browser.view.value.loading }
        assertEquals(SectionKind.ROOT, browser.view.value.kind)
        // The root's folder list was fetched twice, once at start and again when its crumb was
        // opened, so the root is loaded again rather than reused.
        assertEquals(2, calls.getValue("folders").get())
    }
}
