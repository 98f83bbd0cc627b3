/*
 * Tests desktop collection features, some through a SubsonicClient talking to a MockWebServer and
 * some as pure functions. Covered are playlist creation and snapshots, the overlay of pending
 * favorite changes, the smart playlist engine and its rule editor, library search and genre
 * loading, and playlist grouping and sorting. Responses are queued with ok() in the order the code
 * is expected to send requests, and takeRequest reads the requests back in that same order. If the
 * code's call order changes, the queued answers and the request checks both have to move with it.
 */
package app.renlevo.desktop

import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.PendingFavorite
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistGrouping
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.SmartPlaylistEngine
import app.renlevo.android.model.SmartRule
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.PlaylistSort
import app.renlevo.desktop.scenes.PlaylistTrackSort
import app.renlevo.desktop.scenes.RuleDraft
import app.renlevo.desktop.scenes.SearchCategory
import app.renlevo.desktop.scenes.coercedField
import app.renlevo.desktop.scenes.playlistEntries
import app.renlevo.desktop.scenes.sortPlaylists
import app.renlevo.desktop.scenes.toRules
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class CollectionsTest {
    /**
     * Each test instance starts its own server at construction, and stop() shuts it down after the
     * test.
     */
    private val server = MockWebServer().apply { start() }

    @AfterTest
    fun stop() = server.shutdown()

    /**
     * Wraps the payload in an ok Subsonic response; an empty payload gives a bare ok with no extra
     * field.
     */
    private fun ok(payload: String = "") = server.enqueue(
        MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1"${if (payload.isEmpty()) "" else ",$payload"}}}"""),
    )

    /**
     * starred = true sets a fixed starredAt; otherwise it stays null.
     */
    private fun track(id: String, title: String = id, genre: String? = null, year: Int? = null, plays: Int? = null, starred: Boolean = false) =
        Track(id, title, album = "Album $id", artist = "Artist $id", genre = genre, year = year, playCount = plays, starredAt = if (starred) "2024-01-01T00:00:00Z" else null)

    @Test
    fun newPlaylistsGetTheirCommentAndSnapshotsReplaceTheSongsOfTheirNamesake() = runBlocking {
        val session = ServerSession()
        val client = SubsonicClient(ServerConfig(server.url("/").toString(), "ann", "pw"), OkHttpClient())
        val editor = PlaylistEditor({ client }, session)
        val lists = """"playlists":{"playlist":[{"id":"p1","name":"Mix","owner":"ann"}]}"""
        // Three answers in call order: the created playlist p1, a bare ok for the details update,
        // then the playlist list.
        ok(""""playlist":{"id":"p1","name":"Road"}""")
        ok()
        ok(lists)
        // The returned id comes from the first answer, not from the list loaded afterwards.
        assertEquals("p1", editor.create("Road", listOf("s1"), comment = "for the car", isPublic = true))
        val created = server.takeRequest().requestUrl!!
        assertEquals(listOf("s1"), created.queryParameterValues("songId"))
        val details = server.takeRequest().requestUrl!!
        // Comment and visibility travel in a second call, updatePlaylist, the ".view" suffix being
        // tolerated.
        assertEquals("/rest/updatePlaylist", details.encodedPath.removeSuffix(".view"))
        assertEquals("for the car", details.queryParameter("comment"))
        assertEquals("true", details.queryParameter("public"))
        // The third request reloads the playlists, and the session then holds "Mix" from that
        // answer.
        server.takeRequest()
        assertEquals("Mix", session.playlists.value.single().name)
        // A smart playlist saved again replaces the songs of the user's playlist of its name.
        ok(lists)
        ok()
        ok(lists)
        assertEquals("p1", editor.saveSnapshot(SmartPlaylist("x", "Mix"), listOf(track("s2"), track("s3")), "ann"))
        // The first request, the lookup of the user's playlists, is skipped.
        server.takeRequest()
        // The replacement targets p1 and sends the snapshot's songs in order.
        val replaced = server.takeRequest().requestUrl!!
        assertEquals("p1", replaced.queryParameter("playlistId"))
        assertEquals(listOf("s2", "s3"), replaced.queryParameterValues("songId"))
    }

    @Test
    fun pendingStarsOverlayTheServersFavorites() {
        // The server's favorites hold s1, s2, a1 and a2; the stash holds items starred locally
        // that the server doesn't list.
        val results = SearchResults(
            albums = listOf(Album("a1", "Kept"), Album("a2", "Unstarred here")),
            tracks = listOf(track("s1"), track("s2")),
        )
        val stash = SearchResults(albums = listOf(Album("a3", "Starred here")), tracks = listOf(track("s3")))
        val pending = listOf(
            PendingFavorite(FavoriteKind.SONG, "s2", false, 1),
            PendingFavorite(FavoriteKind.SONG, "s3", true, 2),
            PendingFavorite(FavoriteKind.ALBUM, "a2", false, 3),
            PendingFavorite(FavoriteKind.ALBUM, "a3", true, 4),
        )
        // Pending unstars drop s2 and a2, and pending stars pull s3 and a3 in from the stash.
        val merged = FavoriteStates.mergeResults(results, pending, pending, stash)
        assertEquals(listOf("s1", "s3"), merged.tracks.map { it.id })
        assertEquals(listOf("a1", "a3"), merged.albums.map { it.id })
        // A later change of one song wins over an earlier one.
        val flip = pending + PendingFavorite(FavoriteKind.SONG, "s2", true, 5)
        assertEquals(listOf("s1", "s2", "s3"), FavoriteStates.mergeResults(results, flip, flip, stash).tracks.map { it.id })
        // The filter combines server state with pending changes per id.
        val filter = FavoriteStates.mergeState(FavoriteKind.SONG, results, pending)
        // s2's pending unstar contradicts a starred claim, s1 with no pending change matches
        // unstarred, and unknown s9 doesn't match starred.
        assertFalse(filter.matches("s2", true))
        assertTrue(filter.matches("s1", false))
        assertFalse(filter.matches("s9", true))
        // With null results and no pending changes, the track's own starredAt decides.
        assertTrue(FavoriteStates.isTrackStarred(track("s9", starred = true), null, emptyList()))
    }

    @Test
    fun smartPlaylistRulesMatchSortAndLimit() {
        val rock = track("1", "Alpha", genre = "Rock", year = 1999, plays = 5, starred = true)
        val jazz = track("2", "Beta", genre = "Jazz", year = null, plays = 9)
        val pop = track("3", "Gamma", genre = "Pop", year = 2010, plays = 1)
        // The default match needs every rule: genre not pop and year below 2000 leaves only rock,
        // since jazz has no year.
        val all = SmartPlaylist("x", "Mix", listOf(SmartRule(SmartRule.Field.GENRE, SmartRule.Op.IS_NOT, "pop"), SmartRule(SmartRule.Field.YEAR, SmartRule.Op.LESS_THAN, "2000")))
        assertEquals(listOf(rock), listOf(rock, jazz, pop).filter { SmartPlaylistEngine.matches(all, it) })
        // A song without a year meets only "is not"; ANY takes either rule.
        val any = all.copy(match = SmartPlaylist.Match.ANY)
        // With ANY, jazz passes through the genre rule alone.
        assertEquals(listOf(rock, jazz), listOf(rock, jazz, pop).filter { SmartPlaylistEngine.matches(any, it) })
        val inList = SmartPlaylist("y", "Y", listOf(SmartRule(SmartRule.Field.PLAYLIST, SmartRule.Op.IS, "p1"), SmartRule(SmartRule.Field.FAVORITE, SmartRule.Op.NO)))
        // matchingIds collects the playlist ids the rules refer to.
        assertEquals(setOf("p1"), SmartPlaylistEngine.matchingIds(inList))
        // Jazz is in p1 and not starred, so it passes; rock is in p1 but starred, so it fails.
        assertTrue(SmartPlaylistEngine.matches(inList, jazz, mapOf("p1" to setOf("2"))))
        assertFalse(SmartPlaylistEngine.matches(inList, rock, mapOf("p1" to setOf("1"))))
        // A year value that isn't a number matches nothing.
        assertFalse(SmartPlaylistEngine.matches(all.copy(rules = listOf(SmartRule(SmartRule.Field.YEAR, SmartRule.Op.IS, "soon"))), rock))
        // NEWEST orders 2010, then 1999, and puts the song without a year last.
        assertEquals(listOf(pop, rock, jazz), SmartPlaylistEngine.sort(listOf(jazz, rock, pop), SmartPlaylist.Sort.NEWEST))
        // MOST_PLAYED orders by play count: 9, 5, 1.
        assertEquals(listOf(jazz, rock, pop), SmartPlaylistEngine.sort(listOf(pop, rock, jazz), SmartPlaylist.Sort.MOST_PLAYED))
        // A song with no artist goes after the named ones.
        val unnamed = track("0").copy(artist = null)
        assertEquals(listOf(rock, jazz, unnamed), SmartPlaylistEngine.sort(listOf(unnamed, jazz, rock), SmartPlaylist.Sort.ARTIST))
        // A seeded RANDOM sort only reorders, so the set is unchanged.
        assertEquals(setOf(rock, jazz, pop), SmartPlaylistEngine.sort(listOf(rock, jazz, pop), SmartPlaylist.Sort.RANDOM, Random(1)).toSet())
        // The editor: blank values drop, value-less operators stay; a playlist id never leaks into a text field.
        val drafts = listOf(RuleDraft(SmartRule.Field.GENRE, SmartRule.Op.CONTAINS, "  "), RuleDraft(SmartRule.Field.FAVORITE, SmartRule.Op.YES, ""))
        // The CONTAINS draft with a blank value is dropped, while YES keeps its empty value.
        assertEquals(listOf(SmartRule(SmartRule.Field.FAVORITE, SmartRule.Op.YES, "")), drafts.toRules())
        // Moving from PLAYLIST to GENRE clears the value because "p1" is a known playlist id; the
        // op and the draft id carry over.
        val coerced = RuleDraft(SmartRule.Field.PLAYLIST, SmartRule.Op.IS, "p1").coercedField(SmartRule.Field.GENRE, setOf("p1"), "p1")
        assertEquals(RuleDraft(SmartRule.Field.GENRE, SmartRule.Op.IS, "", coerced.id), coerced)
        // Switching to FAVORITE forces the YES operator.
        assertEquals(SmartRule.Op.YES, RuleDraft(SmartRule.Field.TITLE, SmartRule.Op.CONTAINS, "x").coercedField(SmartRule.Field.FAVORITE, emptySet(), null).op)
    }

    @Test
    fun searchFiltersSectionsAndOfflineResults() {
        val tracks = listOf(
            Track("1", "Blue Train", album = "Blue Train", artist = "Coltrane", albumId = "a1"),
            Track("2", "Moment", album = "Blue Train", artist = "Coltrane", albumId = "a1"),
            Track("3", "So What", album = "Kind of Blue", artist = "Davis", albumId = "a2"),
            Track("4", "Hey", album = "Other", artist = "Someone", albumId = "a3"),
        )
        // "blue" matches titles or albums regardless of case; track 3 qualifies only through "Kind
        // of Blue".
        val found = LibrarySearch.searchDownloads("blue", tracks)
        assertEquals(listOf("1", "2", "3"), found.tracks.map { it.id }.sorted())
        // Albums are listed once each, even when several matching tracks share one.
        assertEquals(listOf("Blue Train", "Kind of Blue"), found.albums.map { it.name })
        // No artist name contains "blue", so no artists are returned.
        assertTrue(found.artists.isEmpty())
        // A null category means every section.
        assertEquals(SearchCategory.entries, LibrarySearch.sections(null))
        assertEquals(listOf(SearchCategory.SONGS), LibrarySearch.sections(SearchCategory.SONGS))
        val lists = listOf(Playlist("p1", "Road trip"), Playlist("p2", "Gym", comment = "for the road"))
        // Matching ignores case and includes the comment, so p2 qualifies through "for the road".
        assertEquals(listOf("p1", "p2"), LibrarySearch.playlists("ROAD", lists).map { it.id })
        assertTrue(LibrarySearch.playlists("  ", lists).isEmpty())
    }

    @Test
    fun aCancelledOrFailedGenreLoadIsTriedAgainAndASuccessfulOneKept() = runBlocking {
        val client = SubsonicClient(ServerConfig(server.url("/").toString(), "ann", "pw"), OkHttpClient())
        val search = LibrarySearch({ client }, { false }, { emptyList() }, { emptyList() }, { emptyMap() })
        val genres = """"genres":{"genre":[{"value":"Rock","songCount":2},{"value":"Jazz","songCount":1}]}"""
        // A keystroke cancels the load in flight.
        server.enqueue(MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1",$genres}}""").setHeadersDelay(1, TimeUnit.SECONDS))
        val typing = launch(Dispatchers.IO) { search.genres("r") }
        // Waiting for the request to reach the server makes sure the cancel hits a load in flight.
        server.takeRequest()
        typing.cancelAndJoin()
        server.enqueue(MockResponse().setBody("""{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":0,"message":"busy"}}}"""))
        // A failed answer gives an empty list and is not kept, so the next call asks the server
        // again.
        assertEquals(emptyList(), search.genres("rock"))
        ok(genres)
        // The successful list is kept: "JAZZ" is answered from it, which makes 3 requests in all
        // (cancelled, failed, ok).
        assertEquals(listOf("Rock"), search.genres("rock").map { it.name })
        assertEquals(listOf("Jazz"), search.genres("JAZZ").map { it.name })
        assertEquals(3, server.requestCount)
    }

    @Test
    fun playlistsGroupPinnedFirstThenLooseThenFolders() {
        val lists = listOf(
            Playlist("1", "Road/Summer"), Playlist("2", "Gym"), Playlist("3", "Chill/Night"),
            Playlist("4", "Road/Winter"), Playlist("5", "Focus"),
        )
        // "gone" names no playlist and is ignored; "5" is pinned and leaves the loose group.
        val groups = PlaylistGrouping.group(lists, listOf("5", "gone"), folders = true, separator = "/")
        // Groups come in this order: Pinned, the untitled loose group, then folders by name.
        assertEquals(listOf("Pinned", null, "Chill", "Road"), groups.map { it.title })
        assertEquals(listOf(listOf("5"), listOf("2"), listOf("3"), listOf("1", "4")), groups.map { g -> g.playlists.map { it.id } })
        // With folders on, the label drops the folder prefix; with folders off, the full name
        // stays.
        assertEquals("Summer", PlaylistGrouping.PlaylistGroup.label("Road/Summer", true, "/"))
        assertEquals("Road/Summer", PlaylistGrouping.PlaylistGroup.label("Road/Summer", false, "/"))
        // With folders off and nothing pinned, everything lands in one untitled group.
        assertEquals(listOf(null), PlaylistGrouping.group(lists, emptyList(), folders = false, separator = "/").map { it.title })
        val counted = listOf(Playlist("a", "b", songCount = 2), Playlist("b", "A", songCount = 2), Playlist("c", "c", songCount = 9))
        // MOST_SONGS puts c (9) first; the tie at 2 is ordered by name, "A" (b) before "b" (a).
        assertEquals(listOf("c", "b", "a"), sortPlaylists(counted, PlaylistSort.MOST_SONGS).map { it.id })
        // Songs keep their playlist position through sorting and filtering (removal needs it).
        val entries = playlistEntries(listOf(track("x", "b"), track("y", "a"), track("z", "c")), PlaylistTrackSort.TITLE, "")
        // Sorting by title gives a, b, c, each keeping its original playlist index: 1, 0, 2.
        assertEquals(listOf(1, 0, 2), entries.map { it.index })
    }
}
