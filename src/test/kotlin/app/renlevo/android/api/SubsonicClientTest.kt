/*
 * Exercises SubsonicClient against a MockWebServer that answers from a FIFO queue: each test
 * enqueues canned subsonic-response bodies with ok or failed, calls a client method, then takes
 * the recorded requests in the same order and checks their paths and query parameters. Every call
 * must consume exactly the answers queued for it, since a call that makes an extra request shifts
 * every later answer and taken request by one. Alongside the client, the tests check
 * ErrorMessages, IcyTitleParser, Formatter.loadStats and the stream, download and cover art URL
 * builders.
 */
package app.renlevo.android.api

import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.ApiKeyAuth
import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.IcyTitleParser
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.ErrorMessages
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class SubsonicClientTest {
    /**
     * Started when each test instance is built, so every test gets its own queue of answers and
     * requests; stop shuts it down afterwards.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The one-second read timeout is what turns the NO_RESPONSE answer in the sign-in failure test
     * into a quick ApiFailure instead of a long wait.
     */
    private val http = OkHttpClient.Builder().readTimeout(1, TimeUnit.SECONDS).build()

    @AfterTest
    fun stop() = server.shutdown()

    private fun client(password: String = "secret", user: String = "ann") =
        SubsonicClient(ServerConfig(server.url("/").toString(), user, password), http)

    /**
     * Wraps the payload's fields inside an ok envelope whose type and openSubsonic fields ping
     * reads; an empty payload leaves only the envelope, which is enough for calls whose answer
     * carries nothing.
     */
    private fun ok(payload: String = "") = server.enqueue(
        MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1","type":"navidrome","serverVersion":"0.53","openSubsonic":true${if (payload.isEmpty()) "" else ",$payload"}}}"""),
    )

    /**
     * A failed envelope carrying the error code, which the client raises as an ApiException with
     * that same code.
     */
    private fun failed(code: Int) = server.enqueue(
        MockResponse().setBody("""{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":$code,"message":"error $code"}}}"""),
    )

    /**
     * Blocks until the server has received a request and returns the requests in the order they
     * arrived, so takes must follow the order of the calls.
     */
    private fun taken(): RecordedRequest = server.takeRequest()

    private fun RecordedRequest.param(name: String) = requestUrl!!.queryParameter(name)

    private fun RecordedRequest.params(name: String) = requestUrl!!.queryParameterValues(name)

    /**
     * Shared song JSON: userRating 0 is read back as no rating, replayGain's trackGain becomes
     * replayGainTrackDb, and a starred value sets isStarred, as the album test checks.
     */
    private val song = """{"id":"s1","title":"Song","album":"Al","artist":"Ar","albumId":"a1","artistId":"r1","coverArt":"c1","track":3,"discNumber":1,"duration":200,"genres":[{"name":"Rock"},{"name":"Pop"}],"starred":"2024-01-01T00:00:00Z","userRating":0,"replayGain":{"trackGain":-6.5}}"""

    @Test
    fun signInWithPasswordSendsATokenAndFallsBackToThePasswordAfterError41() = runBlocking {
        // Two answers for a single ping, because the client retries after error 41: first with a
        // token and salt, then with the password itself.
        failed(41)
        ok()
        val ping = client().ping()
        assertEquals("navidrome", ping.type)
        assertTrue(ping.openSubsonic)
        val first = taken()
        assertEquals("ann", first.param("u"))
        assertNotNull(first.param("t"))
        assertNotNull(first.param("s"))
        assertEquals("/rest/ping", first.requestUrl!!.encodedPath)
        val second = taken()
        assertNull(second.param("t"))
        // The retry carries no token, and the password goes out as enc: followed by two hex digits
        // per byte.
        assertEquals("enc:" + "secret".toByteArray().joinToString("") { "%02x".format(it) }, second.param("p"))
    }

    @Test
    fun signInWithAnApiKeyReadsTheUserNameBack() = runBlocking {
        // One answer for ping and one for fetchUsername, which reads the user name from tokenInfo.
        ok()
        ok(""""tokenInfo":{"username":"ann"}""")
        val client = client(password = ApiKeyAuth.encode("key-1"), user = "")
        client.ping()
        assertEquals("ann", client.fetchUsername())
        val request = taken()
        assertEquals("key-1", request.param("apiKey"))
        assertNull(request.param("u"))
        ok(""""tokenInfo":{}""")
        // A tokenInfo without a username makes fetchUsername fail with code -1.
        assertEquals(-1, assertFailsWith<ApiErrors.ApiException> { client.fetchUsername() }.code)
    }

    @Test
    fun signInFailuresBecomeTheMessagesTheScreenShows() = runBlocking {
        // Each sign-in error code comes back as the exception's code; 41 needs a second failed
        // answer because the client retries once with the password.
        for (code in listOf(10, 40, 41, 42, 44)) {
            failed(code)
            if (code == 41) failed(41)
            val error = assertFailsWith<ApiErrors.ApiException> { client().ping() }
            assertEquals(code, error.code)
        }
        // Code 40 has no special message, 41 and 44 point at the API key, and 42 at the
        // authentication method.
        assertNull(ErrorMessages.authErrorMessage(40))
        assertTrue(ErrorMessages.authErrorMessage(41)!!.contains("API key"))
        assertTrue(ErrorMessages.authErrorMessage(44)!!.contains("API key"))
        assertTrue(ErrorMessages.authErrorMessage(42)!!.contains("authentication"))
        assertEquals("Tried http://x (error 40).", ErrorMessages.describeAttempt(RequestRunner.RequestResult.HttpFailure("http://x", 40)))

        // The server accepts the connection and never answers, so the read timeout fails the call.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val timeout = assertFailsWith<ApiErrors.ApiFailure> { client().ping() }
        assertTrue(ErrorMessages.connectionErrorMessage(timeout).startsWith("That address did not answer."))
        // A connection that drops while the answer is read fails the call rather than leaving it waiting.
        server.enqueue(MockResponse().setBody("x".repeat(4096)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        // If the dropped connection left the call waiting, withTimeout would throw its own
        // exception after five seconds, which is not an ApiFailure, and the assertion would fail.
        assertFailsWith<ApiErrors.ApiFailure> { withTimeout(5_000) { client().ping() } }

        // A server that answers a TLS handshake in plain HTTP.
        val plain = ServerSocket(0)
        thread { plain.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray()) } }
        val tls = SubsonicClient(ServerConfig("https://127.0.0.1:${plain.localPort}/", "ann", "x"), http)
        // The resulting failure is recognised as a TLS problem by isTlsFailure.
        assertTrue(RequestRunner.isTlsFailure(assertFailsWith<ApiErrors.ApiFailure> { tls.ping() }))
        plain.close()
    }

    @Test
    fun browsesArtistsAlbumsFoldersGenresAndSongs() = runBlocking {
        val c = client()
        // r1 appears in both index groups but is returned once, and each folder id goes out as its
        // own musicFolderId parameter.
        ok(""""artists":{"index":[{"artist":[{"id":"r1","name":"Ar","albumCount":2}]},{"artist":[{"id":"r1","name":"Ar"},{"id":"r2","name":"Be"}]}]}""")
        assertEquals(listOf("r1", "r2"), c.listDistinctArtists(musicFolderIds = listOf("1", "2")).map { it.id })
        assertEquals(listOf("1", "2"), taken().params("musicFolderId"))

        ok(""""indexes":{"index":[{"artist":[{"id":"r1","name":"Ar"}]},{"artist":[{"id":"r1","name":"Ar"}]}]}""")
        // listArtistIndexes keeps both groups even though they repeat the same artist.
        assertEquals(2, c.listArtistIndexes(null).size)
        taken()

        // The album listed twice comes back once, with genre and record label objects reduced to
        // their names.
        ok(""""artist":{"id":"r1","name":"Ar","coverArt":"ar-c","album":[{"id":"a1","name":"One","genres":[{"name":"Rock"}],"recordLabels":[{"name":"Lbl"}]},{"id":"a1","name":"One"}]}""")
        val (artist, albums) = c.getArtistDetail("r1")
        assertEquals("ar-c", artist.coverArtId)
        assertEquals(listOf("a1"), albums.map { it.id })
        assertEquals(listOf("Rock"), albums[0].genres)
        assertEquals(listOf("Lbl"), albums[0].labels)
        taken()

        // The similar artist with an empty id is dropped, and the medium image is taken over the
        // small one.
        ok(""""artistInfo2":{"biography":"Bio","mediumImageUrl":"m","smallImageUrl":"s","similarArtist":[{"id":"r2","name":"Be"},{"id":"","name":"x"}]}""")
        val info = c.getArtistInfo("r1")
        assertEquals("m", info.imageUrl)
        assertEquals(listOf("r2"), info.similarArtist.map { it.id })
        taken()

        ok(""""albumList2":{"album":[{"id":"a1","name":"One","year":2001},{"id":"a2","name":"Two"}]}""")
        // The third argument goes out as offset, and the category and genre become type byGenre
        // and genre.
        assertEquals(2, c.loadAlbumList(AlbumCategory.BY_GENRE, 10, 20, genre = "Rock").size)
        taken().let {
            assertEquals("byGenre", it.param("type"))
            assertEquals("Rock", it.param("genre"))
            assertEquals("20", it.param("offset"))
        }
        ok(""""albumList2":{"album":[]}""")
        // The by-release-date list sends fromYear 9999 and toYear 0.
        c.loadAlbumList(AlbumCategory.BY_RELEASE_DATE)
        taken().let { assertEquals("9999", it.param("fromYear")); assertEquals("0", it.param("toYear")) }

        ok(""""album":{"id":"a1","name":"One","song":[$song]}""")
        val (album, tracks) = c.loadAlbumWithTracks("a1")
        assertEquals("One", album.name)
        tracks.single().let {
            assertEquals("c1", it.coverArtId)
            assertEquals(3, it.trackNumber)
            assertEquals(listOf("Rock", "Pop"), it.genres)
            assertNull(it.userRating)
            assertEquals(-6.5f, it.replayGainTrackDb)
            assertTrue(it.isStarred)
        }
        taken()

        ok(""""musicFolders":{"musicFolder":[{"id":1,"name":"Music"}]}""")
        assertEquals("1", c.fetchMusicFolders().single().id)
        taken()

        ok(""""directory":{"child":[{"id":"d1","title":"Dir","isDir":true},{"id":"s1","title":"Song","isDir":false}]}""")
        val (dirs, files) = c.getMusicDirectory("root")
        assertEquals(listOf("d1"), dirs.map { it.id })
        assertEquals(listOf("s1"), files.map { it.id })
        taken()

        ok(""""genres":{"genre":[{"value":"Rock","songCount":2,"albumCount":1}]}""")
        assertEquals("Rock", c.fetchGenres().single().name)
        taken()
        // Paging with a page size of 2: the first page is full, so a second is asked at offset 2;
        // it is empty, which ends the loop with 2 songs.
        ok(""""songsByGenre":{"song":[$song,${song.replace("s1", "s2")}]}""")
        ok(""""songsByGenre":{"song":[]}""")
        assertEquals(2, c.fetchTracksPaged("Rock", pageSize = 2).size)
        assertEquals("0", taken().param("offset"))
        assertEquals("2", taken().param("offset"))

        ok(""""topSongs":{"song":[$song]}""")
        assertEquals("s1", c.loadTopSongs("Ar", 5).single().id)
        assertEquals("Ar", taken().param("artist"))

        ok(""""song":$song""")
        assertEquals("Song", c.fetchSong("s1").title)
    }

    @Test
    fun searchesAndReadsStarredRandomAndSimilarSongs() = runBlocking {
        val c = client()
        ok(""""searchResult3":{"artist":[{"id":"r1","name":"Ar"}],"album":[{"id":"a1","name":"One"}],"song":[$song]}""")
        // songOffset and the folder ids pass through unchanged as request parameters.
        val found = c.search("so", songOffset = 30, folderIds = listOf("2"))
        assertEquals(listOf(1, 1, 1), listOf(found.artists.size, found.albums.size, found.tracks.size))
        taken().let {
            assertEquals("so", it.param("query"))
            assertEquals("30", it.param("songOffset"))
            assertEquals("2", it.param("musicFolderId"))
        }
        ok(""""starred2":{"song":[$song],"album":[{"id":"a1","name":"One","starred":"x"}]}""")
        assertEquals(1, c.getStarred().albums.size)
        taken()
        ok(""""randomSongs":{"song":[$song]}""")
        assertEquals(1, c.getRandomSongs2(5, genre = "Rock").size)
        taken().let { assertEquals("5", it.param("size")); assertEquals("Rock", it.param("genre")) }
        ok(""""similarSongs2":{"song":[$song]}""")
        assertEquals(1, c.getSimilarSongs("s1", 10).size)
        // Similar songs are read from the getSimilarSongs2 endpoint.
        assertEquals("/rest/getSimilarSongs2", taken().requestUrl!!.encodedPath)
    }

    @Test
    fun editsPlaylists(): Unit = runBlocking {
        val c = client()
        ok(""""playlists":{"playlist":[{"id":"p1","name":"Mine","public":true,"coverArt":"pc"}]}""")
        c.getPlaylists2().single().let { assertTrue(it.isPublic == true); assertEquals("pc", it.coverArtId) }
        taken()
        // The entry whose duration is a string cannot be decoded and is counted rather than
        // thrown: 2 tracks, 1 undecodable, and 3 as the server's own songCount.
        ok(""""playlist":{"id":"p1","name":"Mine","songCount":3,"entry":[$song,{"id":"s2","duration":"long"},$song]}""")
        val read = c.fetchPlaylist("p1")
        assertEquals(2, read.tracks.size)
        assertEquals(1, read.undecodableSongCount)
        assertEquals(3, read.serverSongCount)
        taken()
        ok(""""playlist":{"id":"p9","name":"New"}""")
        assertEquals("p9", c.createPlaylist("New", listOf("s1", "s2")))
        assertEquals(listOf("s1", "s2"), taken().params("songId"))
        ok()
        c.updatePlaylist("p1", listOf("s3"))
        assertEquals(listOf("s3"), taken().params("songIdToAdd"))
        ok()
        c.updatePlaylist("p1", name = "Renamed", isPublic = false)
        taken().let { assertEquals("Renamed", it.param("name")); assertEquals("false", it.param("public")) }
        ok()
        c.removeSongsFromPlaylist("p1", listOf(1, 4, 2))
        // Indexes given as 1, 4, 2 are sent highest first, as 4, 2, 1.
        assertEquals(listOf("4", "2", "1"), taken().params("songIndexToRemove"))
        ok()
        c.deletePlaylist("p1")
        assertEquals("p1", taken().param("id"))
        failed(70)
        // Error 70 is raised as the NotFound subtype.
        assertFailsWith<ApiErrors.ApiException.NotFound> { c.fetchPlaylist("gone") }
    }

    @Test
    fun starsRatesScrobblesAndKeepsThePlayQueue() = runBlocking {
        val c = client()
        ok()
        c.star("a1", StarKind.ALBUM)
        assertEquals("a1", taken().param("albumId"))
        ok(); ok()
        // A merged id is split at the comma into one unstar request per album, so two answers are
        // queued.
        c.unstar("merged:a1,a2", StarKind.ALBUM)
        assertEquals(listOf("a1", "a2"), listOf(taken().param("albumId"), taken().param("albumId")))
        ok()
        c.setRating("s1", 4)
        assertEquals("4", taken().param("rating"))
        ok()
        c.submitScrobble("s1", true, 1_700_000_000_000)
        taken().let { assertEquals("true", it.param("submission")); assertEquals("1700000000000", it.param("time")) }

        // reportPlayback first reads the extensions, then reports, so it needs two answers; the
        // negative position goes out as 0 and ignoreScrobble as true.
        ok(""""openSubsonicExtensions":[{"name":"playbackReport","versions":[1]}]""")
        ok()
        assertTrue(c.reportPlayback("s1", -5, "playing"))
        taken()
        taken().let { assertEquals("0", it.param("positionMs")); assertEquals("true", it.param("ignoreScrobble")) }

        ok(""""nowPlaying":{"entry":[{"id":"s1","title":"Song","username":"bob","minutesAgo":2,"playerId":7}]}""")
        // The numeric playerId is read as a string.
        c.getNowPlaying2().single().let { assertEquals("bob", it.username); assertEquals("7", it.playerId) }
        taken()

        ok()
        // With current set to b, only the queue from b onward is sent: b and c.
        assertTrue(c.savePlayQueue(listOf("a", "b", "c"), "b", 1500))
        taken().let { assertEquals(listOf("b", "c"), it.params("id")); assertEquals("b", it.param("current")) }
        // position is read as 42 and the changed timestamp as epoch milliseconds.
        ok(""""playQueue":{"entry":[$song],"current":"s1","position":42,"changed":"2024-05-01T10:00:00Z"}""")
        c.getPlayQueue2()!!.let {
            assertEquals(listOf("s1"), it.ids)
            assertEquals(42L, it.position)
            assertEquals(1714557600000L, it.changed)
        }
    }

    @Test
    fun readsStructuredAndPlainLyrics() = runBlocking {
        val c = client()
        // The main entry is used and the translation ignored; its line timestamps make the lyrics
        // synced, and offset 500 is taken off each: 1500 becomes 1000 and 3000 becomes 2500. The
        // cue start 1500 also becomes 1000.
        ok(""""lyricsList":{"structuredLyrics":[{"kind":"translation","synced":true,"line":[{"start":1,"value":"no"}]},{"kind":"main","synced":false,"offset":500,"line":[{"value":"[00:01.50]Hello"},{"value":"[00:03]World"}],"cueLine":[{"index":0,"start":1500,"value":"Hello","cue":[{"start":1500,"end":2000,"value":"Hello"}]}]}]}""")
        val lyrics = c.getLyrics2("s1")!!
        assertTrue(lyrics.synced)
        assertEquals(listOf(1000L, 2500L), lyrics.lines.map { it.startMs })
        assertTrue(lyrics.hasWordTiming)
        assertEquals(1000, lyrics.cueLineAt(0)!!.cues.single().startMs)
        taken()

        // Plain LRC text: the offset of +250 is subtracted, so 2.00 s gives 1750 and 5.5 s gives
        // 5250. A line with two stamps yields two lines, the ar tag yields none, and the untimed
        // line has a null start.
        ok(""""lyrics":{"artist":"Ar","title":"Song","value":"[ar:Ar]\n[offset:+250]\n[00:02.00][00:05.5]Chorus\nplain"}""")
        val plain = c.fetchLyrics("Ar", "Song")!!
        assertEquals(listOf(1750L, 5250L, null), plain.lines.map { it.startMs })
        assertEquals("plain", plain.lines.last().text)
    }

    @Test
    fun editsInternetRadioStations() = runBlocking {
        val c = client()
        ok(""""internetRadioStations":{"internetRadioStation":[{"id":"rs1","name":"Jazz","streamUrl":"http://j","homePageUrl":""}]}""")
        // An empty homePageUrl is read as null.
        c.getInternetRadioStations2().single().let { assertEquals("rs1", it.id); assertNull(it.homePageUrl) }
        taken()
        ok()
        // A blank homepage is left out of the request.
        c.createRadioStation("Pop", "http://p", " ")
        taken().let { assertEquals("Pop", it.param("name")); assertNull(it.param("homepageUrl")) }
        ok()
        c.updateRadioStation("rs1", "Jazz FM", "http://j", "http://home")
        taken().let { assertEquals("rs1", it.param("id")); assertEquals("http://home", it.param("homepageUrl")) }
        ok()
        c.deleteRadioStation("rs1")
        assertEquals("/rest/deleteInternetRadioStation", taken().requestUrl!!.encodedPath)

        // The title is split at the first spaced hyphen; the en dash stays in the track part, and
        // text without a separator has no artist.
        assertEquals("Artist", IcyTitleParser.parse("Artist - Title – Mix")!!.artist)
        assertEquals("Title – Mix", IcyTitleParser.parse("Artist - Title – Mix")!!.track)
        assertNull(IcyTitleParser.parse("Only title")!!.artist)
    }

    @Test
    fun readsServerInformationScansStatisticsSharesAndUrls() = runBlocking {
        val c = client()
        ok()
        // getServerInfo makes two requests, a ping and an extensions read, and joins the
        // extension's versions as "1, 2".
        ok(""""openSubsonicExtensions":[{"name":"songLyrics","versions":[1,2]}]""")
        c.getServerInfo().let {
            assertEquals("0.53", it.version)
            assertEquals("1.16.1", it.protocolVersion)
            assertEquals("1, 2", it.extensions.single().versionsLabel)
        }
        taken(); taken()
        ok()
        assertTrue(c.startScan(true).isSuccess)
        assertEquals("true", taken().param("fullScan"))
        ok(""""scanStatus":{"scanning":true,"count":12,"elapsedTime":2500000000}""")
        // elapsedTime is divided by a billion, so 2500000000 gives 2.5 seconds.
        assertEquals(2.5, c.getScanStatus3().lastScanSeconds)
        taken()
        // An error on the scan status yields null rather than an exception.
        failed(0)
        assertNull(c.getScanStatus())
        taken()

        // Answering by endpoint name lets loadStats make its calls in any order; any other
        // endpoint gets a 500, which leaves genreCount null.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = when (request.requestUrl!!.pathSegments.last()) {
                    "getScanStatus" -> """"scanStatus":{"scanning":false,"count":40,"lastScan":"2024-01-01T00:00:00Z"}"""
                    "getArtists" -> """"artists":{"index":[{"artist":[{"id":"r1","name":"A","albumCount":3},{"id":"r2","name":"B","albumCount":2}]}]}"""
                    "getStarred2" -> """"starred2":{"song":[$song]}"""
                    "getMusicFolders" -> """"musicFolders":{"musicFolder":[{"id":1,"name":"M"}]}"""
                    else -> return MockResponse().setResponseCode(500)
                }
                return MockResponse().setBody("""{"subsonic-response":{"status":"ok",$body}}""")
            }
        }
        val stats = Formatter.loadStats(c)
        // songCount 40 comes from the scan count and albumCount 5 from 3 plus 2 artist albums, so
        // the average is 40 / 5 = 8.0.
        assertEquals(40, stats.songCount)
        assertEquals(5, stats.albumCount)
        assertEquals(1, stats.starredSongs)
        assertNull(stats.genreCount)
        assertEquals(8.0, stats.averageSongsPerAlbum)

        // Puts back the queue dispatcher so that enqueued answers are served again.
        server.dispatcher = okhttp3.mockwebserver.QueueDispatcher()
        ok(""""shares":{"share":[{"id":"sh1","url":""},{"id":"sh2","url":"http://share/2"}]}""")
        // The share with an empty url is skipped and the second share's url is returned.
        assertEquals("http://share/2", c.createShare("s1", " ").url)

        val stream = c.streamUrl("s1", AudioQuality.KBPS_128, 30).toHttpUrl()
        // 128 kbps quality becomes maxBitRate 128 with format mp3, and the 30 goes out as
        // timeOffset.
        assertEquals(listOf("128", "mp3", "30"), listOf("maxBitRate", "format", "timeOffset").map { stream.queryParameter(it) })
        // The original quality is downloaded from /rest/download, while a transcoded quality goes
        // through /rest/stream.
        assertTrue(c.downloadUrl("s1", AudioQuality.ORIGINAL).contains("/rest/download?"))
        assertTrue(c.downloadUrl("s1", AudioQuality.KBPS_128).contains("/rest/stream?"))
        assertTrue(c.coverArtUrl("c1", 300).contains("/rest/getCoverArt?"))
    }
}
