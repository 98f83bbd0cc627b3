/*
 * Exercises the Rockbox side against a fake Subsonic server and a temporary player folder: syncing
 * tracks and playlists, sorting tracks into the sync plan, rendering paths, parsing play logs,
 * repairing tags and detecting a mounted player. A player is just a folder holding .rockbox and
 * Music, built by player(). serve installs one routing function on the MockWebServer, starts it
 * and returns a client bound to it, so each test calls serve at most once. cleanUp cancels the
 * coroutine scope, shuts down the server and deletes the folder after every test.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import java.io.File
import java.nio.file.Files
import java.time.ZoneOffset
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

class RockboxTest {
    private val dir: File = Files.createTempDirectory("rockbox").toFile()
    private val server = MockWebServer()
    /**
     * SupervisorJob keeps one failed child from cancelling the sink's other work; cleanUp cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterTest
    fun cleanUp() {
        scope.cancel()
        server.shutdown()
        dir.deleteRecursively()
    }

    /**
     * The returned library's root is the Music folder and its rootDir is the folder passed in, as
     * the paths in the tests below show.
     */
    private fun player(root: File = File(dir, "IPOD")): MusicLibrary {
        File(root, ".rockbox").mkdirs()
        File(root, "Music").mkdirs()
        return MusicLibrary(root)
    }

    /**
     * Wraps a payload in the subsonic-response envelope with status ok; payload must bring its own
     * key and value.
     */
    private fun ok(payload: String) = MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1",$payload}}""")

    private fun serve(routes: (String, RecordedRequest) -> MockResponse?): SubsonicClient {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes(request.requestUrl!!.pathSegments.last(), request) ?: MockResponse().setResponseCode(404)
        }
        server.start()
        return SubsonicClient(ServerConfig(server.url("/").toString(), "ann", "secret"), OkHttpClient())
    }

    private fun settings(layout: RockboxFolderLayout = RockboxFolderLayout.TEMPLATE, format: String = "mp3", ext: String = "mp3") =
        PlayerSettings(format, ext, 192, 200, false, 2, layout, "%albumartist%/%year% - %album%/%track% %title%")

    /**
     * The format slots fill id, title number and track number in that order. The suffix is flac,
     * so an mp3 on the player shows that a transcode took place.
     */
    private val song = """{"id":"s%d","title":"Song %d","album":"Blue","artist":"AC/DC","albumId":"a1","coverArt":"c1","track":%d,"year":1980,"suffix":"flac"}"""

    @Test
    fun syncCopiesTranscodedTracksSkipsThemNextTimeAndRemovesWhatLeftTheScope() = runBlocking {
        val streams = mutableListOf<String>()
        val client = serve { method, request ->
            when (method) {
                "getAlbumList2" -> ok(""""albumList2":{"album":[{"id":"a1","name":"Blue","artist":"AC/DC"}]}""")
                "getAlbum" -> ok(""""album":{"id":"a1","name":"Blue","song":[${song.format(1, 1, 1)},${song.format(2, 2, 2)}]}""")
                "getPlaylists" -> ok(""""playlists":{"playlist":[{"id":"p1","name":"Mix"}]}""")
                "getPlaylist" -> ok(""""playlist":{"id":"p1","name":"Mix","entry":[${song.format(2, 2, 2)}]}""")
                "stream" -> {
                    // Synchronized because MockWebServer answers on its own threads while the test
                    // reads the list.
                    synchronized(streams) { streams += request.requestUrl!!.query!! }
                    MockResponse().setBody("audio")
                }
                "getCoverArt" -> MockResponse().setBody("jpeg")
                else -> null
            }
        }
        val library = player()
        val sink = RockboxPlaylistSink(OkHttpClient(), scope)
        val progress = mutableListOf<RockboxSendState>()
        // Previews, then syncs, with callbacks that write playlists, send track lists, record
        // progress and count items; it returns the preview for its summary.
        suspend fun sync(selection: RockboxSyncSelection): RockboxSyncPreview {
            val preview = TrackKeyResolver.preview(client, library, settings(), selection)
            TrackKeyResolver.sync(
                preview, library, settings(), selection, "http://music.example", "ann", "secret",
                { tracks, paths -> sink.submit(RockboxPlaylistRequest(tracks, kind = "Sync", options = paths), client, library, settings()) },
                { name, tracks -> sink.sendTracks(name, tracks.map { TrackKeyResolver.keyFor(it, settings()) to it }, library) },
                { progress += it },
                sink::itemCount,
            )
            return preview
        }

        val first = sync(RockboxSyncSelection())
        // On a fresh player both tracks go in the first count. AC/DC becomes AC_DC because a slash
        // would split the folder.
        assertEquals(RockboxSyncSummary(2, 0, 0, 0, 0), first.summary)
        val album = File(library.root, "AC_DC/1980 - Blue")
        assertEquals("audio", File(album, "01 Song 1.mp3").readText())
        assertTrue(File(album, "cover.jpg").isFile)
        // Every stream request asks for the configured mp3 at 192 kbps.
        assertTrue(streams.all { "format=mp3" in it && "maxBitRate=192" in it })
        // The playlist holds only song 2, addressed from the player root under /Music.
        assertEquals(
            "#EXTM3U\n#EXTINF:-1,AC/DC - Song 2\n/Music/AC_DC/1980 - Blue/02 Song 2.mp3\n",
            File(library.playlistsDir, "Mix.m3u8").readText(),
        )
        // The sync writes a config on the player that records the user who synced it.
        assertEquals("ann", library.readSyncConfig()?.serverUsername)
        assertFalse(progress.last().isActive)

        // A second identical run copies nothing and counts both tracks in the last slot, as
        // skipped.
        assertEquals(RockboxSyncSummary(0, 0, 0, 0, 2), sync(RockboxSyncSelection()).summary)

        // Nothing chosen and removal on: both tracks RenleVo wrote go, with their emptied folders.
        val last = sync(RockboxSyncSelection(entireLibrary = false, removeOutOfScope = true))
        assertEquals(2, last.summary.removeCount)
        assertFalse(File(library.root, "AC_DC").exists())
        // The stored track count falls to 0 after the removal.
        assertEquals(0, library.readSyncConfig()?.trackCount)
    }

    @Test
    fun planPutsEachTrackInOneBucketAndRemovesOnlyWhenMirroring() {
        // What earlier syncs wrote, keyed by track id, each entry with its path and format.
        val manifest = mapOf(
            "same" to RockboxSyncManifestEntry("A/same.mp3", "mp3"),
            "moved" to RockboxSyncManifestEntry("A/old.mp3", "mp3"),
            "format" to RockboxSyncManifestEntry("A/format.mp3", "mp3"),
            "gone" to RockboxSyncManifestEntry("A/gone.mp3", "mp3"),
            "dropped" to RockboxSyncManifestEntry("A/dropped.mp3", "mp3"),
        )
        val onDevice = setOf("A/same.mp3", "A/old.mp3", "A/format.mp3", "A/dropped.mp3")
        val scope = listOf("same", "moved", "format", "gone", "new").map { RockboxSyncScopeItem(it, "A/$it.mp3") }
        // The format entry is overridden to ogg, so it differs from the wanted mp3. Traced: same
        // matches in path, format and disk, so it is skipped. moved has an old path, so it moves.
        // format is re-encoded where it is. gone is in the manifest but missing on disk, and new
        // is unknown, so both are added. dropped is on disk but out of scope, so it is removed.
        val plan = RockboxSyncPlanner.buildPlan(scope, "mp3", manifest + ("format" to RockboxSyncManifestEntry("A/format.mp3", "ogg")), onDevice, true)
        assertEquals(listOf("gone", "new"), plan.toAdd.map { it.trackID })
        assertEquals(listOf("format" to "A/format.mp3"), plan.toReencode.map { it.first.trackID to it.second })
        assertEquals(listOf("moved" to "A/old.mp3"), plan.toMove.map { it.first.trackID to it.second })
        assertEquals(listOf("same"), plan.toSkip)
        assertEquals(listOf("A/dropped.mp3"), plan.toRemove)
        // With the last argument false, which turns mirroring off, nothing is removed.
        assertTrue(RockboxSyncPlanner.buildPlan(scope, "mp3", manifest, onDevice, false).toRemove.isEmpty())
    }

    @Test
    fun pathsFollowTheLayoutAndStaySafeForTheFileSystem() {
        val track = Track("t", "What? Now", album = "Live: 1979", artist = "AC/DC", albumArtist = "AC/DC", trackNumber = 3, discNumber = 2, suffix = "flac", path = "AC-DC/Live/03 What.flac")
        // Template layout: the ?, : and / in each part become _, the track is padded to 03, and
        // the extension is mp3.
        assertEquals("AC_DC/Live_ 1979/03 What_ Now.mp3", TrackKeyResolver.keyFor(track, settings()))
        // The artist and album layout prefixes the disc as 2-03, and raw keeps the source suffix
        // flac.
        assertEquals("AC_DC/Live_ 1979/2-03 What_ Now.flac", TrackKeyResolver.keyFor(track, settings(RockboxFolderLayout.ARTIST_ALBUM, "raw", "raw")))
        // The server layout reuses the server's path and swaps only the extension, here m4a for
        // aac.
        assertEquals("AC-DC/Live/03 What.m4a", TrackKeyResolver.keyFor(track, settings(RockboxFolderLayout.SERVER, "aac", "m4a")))
        // A missing artist renders as Unknown Artist. A missing year and track drop out with their
        // separators, and so does the trailing dot.
        assertEquals("Unknown Artist/Song", TrackKeyResolver.renderTemplate("%artist%/%year% - %track%. %title%.", Track("u", "Song")))
        // An unknown placeholder stays as written.
        assertEquals("x/%foo% y", TrackKeyResolver.renderTemplate("x/%foo% %title%", Track("u", "y")))
    }

    @Test
    fun playLogsKeepOnlyPlaysThatCount() {
        val now = 1_700_000_000L
        // Tab-separated lines. Only the listened entry survives: the line rated S, the one with
        // time 0, the one far ahead of now and the line without fields are all dropped.
        val scrobbler = "#AUDIOSCROBBLER/1.1\n#TZ/UNKNOWN\n" +
            "Ar\tAl\tListened\t1\t200\tL\t${now - 60}\t\n" +
            "Ar\tAl\tSkipped\t2\t200\tS\t${now - 50}\t\n" +
            "Ar\tAl\tNo clock\t3\t200\tL\t0\t\n" +
            "Ar\tAl\tFuture\t4\t200\tL\t${now + 200_000}\t\n" +
            "broken line\n"
        assertEquals(
            listOf(TextNormalizer.ScrobbleEntry("Listened", "Ar", "Al", now - 60)),
            TextNormalizer.parseScrobblerLog(scrobbler, now),
        )
        // Each line is time:played ms:length ms:path. Half of 200000 counts and 99000 does not;
        // 240000 of 600000 counts though under half; 20000 of 20000 is dropped even though played
        // through.
        val playback = "# comment\n" +
            "${now - 900}:100000:200000:/Music/The Band/First/01 - Half Heard.mp3\n" +
            "${now - 800}:99000:200000:/Music/The Band/First/02 Not Enough.mp3\n" +
            "${now - 700}:240000:600000:/Music/The Band/First/03 Four Minutes.mp3\n" +
            "${now - 600}:20000:20000:/Music/The Band/First/04 Too Short.mp3\n"
        assertEquals(
            listOf("Half Heard", "Four Minutes"),
            TextNormalizer.parsePlaybackLog(playback, now).map { it.title },
        )
        // The title comes from the file name without its number and dash, and the artist from the
        // folder two levels up.
        assertEquals("The Band", TextNormalizer.parsePlaybackLog(playback, now).first().artist)
        // A player clock at UTC+2 reads 7200 seconds ahead, so converting subtracts them.
        assertEquals(now - 7200, TextNormalizer.toEpochSeconds(now, ZoneOffset.ofHours(2)))
    }

    @Test
    fun tagRepairFillsOnlyBlankFieldsFromNamesAndTheServer() = runBlocking {
        val client = serve { method, _ ->
            if (method == "search3") ok(""""searchResult3":{"album":[{"id":"a1","name":"First Light","artist":"Aurora Tones","year":2019,"genre":"Ambient"}]}""") else null
        }
        val library = player()
        val album = File(library.root, "Aurora Tones/First Light").apply { mkdirs() }
        // One 417-byte block repeated 40 times makes the content both files share.
        val frames = (byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0) + ByteArray(413)).let { f -> ByteArray(f.size * 40) { f[it % f.size] } }
        val blank = File(album, "01 Dawn Chorus.mp3").apply { writeBytes(frames) }
        val titled = File(album, "02 Morning Haze.mp3").apply { writeBytes(frames) }
        // The second file is given a title first, so the test can show that a filled field is not
        // overwritten.
        AudioFileIO.read(titled).apply { tagOrCreateAndSetDefault.setField(FieldKey.TITLE, "Kept"); commit() }

        val repairer = TagRepairer()
        repairer.fixLibrary(library, client)

        val tag = AudioFileIO.read(blank).tag
        // Title and track come from the file name, artist and album from the folders, and year and
        // genre from the search3 match.
        assertEquals(listOf("Dawn Chorus", "Aurora Tones", "First Light", "1", "2019", "Ambient"),
            listOf(FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.TRACK, FieldKey.YEAR, FieldKey.GENRE).map { tag.getFirst(it) })
        assertEquals("Kept", AudioFileIO.read(titled).tag.getFirst(FieldKey.TITLE))
        // Both files count as fixed, the titled one for the fields it still lacked.
        assertEquals(2, repairer.state.value?.textFixed)
        assertEquals(2, TagRepairer.parseTrackNumber("02 x"))
        // A four-digit lead is not read as a track number.
        assertNull(TagRepairer.parseTrackNumber("2024 Live"))
    }

    @Test
    fun aGrantedPlayerAppearsWhenItsFolderIsThereAndGoesWhenItIsGone() {
        // Surefire points RENLEVO_ROCKBOX_MOUNTS at this folder, as a user would at a stand-in.
        val mount = File(System.getenv(RockboxVolumes.MOUNTS_VARIABLE) ?: error("run the tests through Maven"))
        mount.deleteRecursively()
        val grants = mutableSetOf<String>()
        // The granted names live in this set, so the test controls what the session remembers.
        val session = RockboxSessionState(grantedNames = { grants }, onGranted = { grants += it })
        session.refresh()
        assertNull(session.device.value)

        mount.mkdirs()
        session.refresh()
        assertEquals(listOf(mount), session.mounts.value)
        session.select(mount)
        // The refusal leaves notAPlayer true; nothing is granted yet.
        assertTrue(session.notAPlayer.value) // a folder that is no player is not taken
        File(mount, ".rockbox").mkdirs()
        // Once .rockbox exists the selection is taken and its name is granted.
        session.select(mount)
        assertFalse(session.notAPlayer.value)
        assertEquals(setOf(mount.name), grants)
        assertEquals(mount, session.device.value?.rootDir)

        mount.deleteRecursively()
        session.refresh()
        // Removing the folder drops the device on the next refresh.
        assertNull(session.device.value)
        player(mount)
        session.refresh()
        // Created again, the granted folder comes back as the device without a new select.
        assertEquals(mount, session.device.value?.rootDir)
        // The model name is read from the Target line of rockbox-info.txt, which is written just
        // before the read.
        assertEquals("iPod Video", TileText.fromLibrary(session.device.value!!.also {
            File(it.rockboxDir, "rockbox-info.txt").writeText("Target: ipodvideo\nVersion: 3.15\n")
        })?.modelName)
        mount.deleteRecursively()
    }
}
