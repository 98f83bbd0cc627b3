/*
 * Tests what the Rockbox screens rely on: reading albums and playlists off a player for playback,
 * exporting and deleting files, installing the theme, naming the server a player was synced from,
 * and paging in the sync picker. player() builds a player folder under one temp dir, with a chosen
 * Target in rockbox-info.txt and an empty album folder. cleanUp removes the temp dir after every
 * test. The library's root is the Music folder, and rootDir is the player folder above it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.ItemOpener
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.SavedServer
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.PlaylistEntry
import app.renlevo.desktop.rockbox.RockboxPlayback
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.ServerIdentity
import app.renlevo.desktop.rockbox.SyncConfigStore
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RockboxScreensTest {
    private val dir: File = Files.createTempDirectory("rockbox-screens").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    private fun player(target: String = "ipodvideo"): MusicLibrary {
        val root = File(dir, "IPOD")
        File(root, ".rockbox").mkdirs()
        // installTheme's outcome below depends on this Target line.
        File(root, ".rockbox/rockbox-info.txt").writeText("Target: $target\nVersion: 3.15\n")
        File(root, "Music/Aurora Tones/First Light").mkdirs()
        return MusicLibrary(root)
    }

    @Test
    fun filesOnThePlayerPlayFromThePlayerInTheAlbumPageOrder() {
        val library = player()
        val album = File(library.root, "Aurora Tones/First Light")
        File(album, "02 Morning_Haze.mp3").writeText("b")
        File(album, "01 Dawn Chorus.mp3").writeText("a")
        File(album, "cover.jpg").writeText("c")
        // Tracks come back ordered by the number in the file name, not by write order. The
        // underscore in Morning_Haze becomes a space, and cover.jpg is not a track.
        val tracks = RockboxPlayback.albumTracks(library.albums().single())
        assertEquals(listOf("Dawn Chorus" to 1, "Morning Haze" to 2), tracks.map { it.title to it.trackNumber })
        // The id is the file's URI, which the hub plays as a local file.
        assertEquals(File(album, "01 Dawn Chorus.mp3").toPath().toUri().toString(), tracks[0].id)
        assertTrue(tracks[0].id.startsWith(ItemOpener.FILE_SCHEME))
        // The artist is taken from the album's parent folder.
        assertEquals("Aurora Tones", tracks[0].artist)

        // A playlist on the player plays the files it lists that are there.
        val list = File(library.playlistsDir, "Mix.m3u8").apply {
            parentFile.mkdirs()
            writeText("#EXTM3U\n/Music/Aurora Tones/First Light/02 Morning_Haze.mp3\n/Music/Gone/01 Lost.mp3\n")
        }
        // Only the listed file that exists comes back; the /Music/Gone entry is skipped.
        assertEquals(listOf("Morning Haze"), RockboxPlayback.entryTracks(PlaylistEntry("Mix", list), library).map { it.title })
    }

    @Test
    fun exportKeepsAnExistingCopyUntilReplacedAndDeleteStaysOnThePlayer() {
        val library = player()
        val album = File(library.root, "Aurora Tones/First Light")
        File(album, "01 Dawn Chorus.mp3").writeText("new")
        val target = File(dir, "export").apply { mkdirs() }
        // A copy already at the export target, under the album folder's name.
        File(target, "First Light").mkdirs()
        File(target, "First Light/01 Dawn Chorus.mp3").writeText("old")

        // Without overwrite the export fails with IOException and leaves the old copy as it was.
        assertFailsWith<IOException> { library.exportFile(album, target, overwrite = false) }
        assertEquals("old", File(target, "First Light/01 Dawn Chorus.mp3").readText())
        library.exportFile(album, target, overwrite = true)
        assertEquals("new", File(target, "First Light/01 Dawn Chorus.mp3").readText())

        // A delete is refused when the root does not contain the target, so a folder outside the
        // player survives.
        assertFailsWith<IOException> { library.deleteFile(library.rootDir, File(target, "First Light"), isFolder = true) }
        assertTrue(File(target, "First Light").exists())
        library.deleteFile(library.rootDir, album, isFolder = true)
        assertFalse(album.exists())
    }

    @Test
    fun theThemeGoesOnlyOnAPlayerWhoseScreenItFits() {
        val ipod = player()
        // The ipodvideo target gets the theme file under .rockbox/themes.
        assertTrue(ipod.installTheme().startsWith("The RenleVo theme is on the player"))
        assertTrue(File(ipod.rockboxDir, "themes/RenleVo.cfg").isFile)

        // Empties the temp dir so the next player() starts clean.
        dir.listFiles()!!.forEach { it.deleteRecursively() }
        val clip = player(target = "sansaclipplus")
        // The sansaclipplus target gets only a coming soon message, and no themes folder is made.
        assertTrue("coming soon" in clip.installTheme())
        assertFalse(File(clip.rockboxDir, "themes").exists())
    }

    @Test
    fun theReplaceWarningNamesTheServerThePlayerWasSyncedFrom() {
        val library = player()
        val client = SubsonicClient(ServerConfig("http://home:4533", "ann", "secret"), OkHttpClient())
        val saved = listOf(SavedServer("Office", "bob", ServerConfig("https://music.example.org", "bob", "x", alternateUrl = "http://10.0.0.9:4533/")))
        // The resolver sees only the saved server list given here.
        val resolver = ServerIdentity.Resolver { saved }
        // Writes a sync config with url and user into the player's config file, as a sync would.
        fun record(url: String, user: String): RockboxSyncConfig =
            RockboxSyncConfig(serverURL = url, serverUsername = user).also { SyncConfigStore.save(it, SyncConfigStore.configFile(library)) }

        // Synced from a saved server under its alternate address: named after it.
        val office = record("http://10.0.0.9:4533", "bob")
        val option = resolver.resolve(library, client, "http://home:4533", "ann")
        assertEquals("Office", option?.label)
        assertEquals(
            "It holds music from Office (bob). Syncing will replace it with yours, and Remove out of scope would delete it.",
            RockboxMapper.buildReplaceWarning(office, "http://home:4533", "ann", emptyList(), option),
        )
        // The server signed in to, by another user.
        record("http://home:4533/", "carol")
        // Recorded with a trailing slash and by another user, the client's own server is labelled
        // this server.
        assertEquals("this server", resolver.resolve(library, client, null, "ann")?.label)
        // A server not saved here is named by its host.
        val other = record("http://elsewhere:4533", "dan")
        // An address that is neither saved nor the client's gives no option, and the warning falls
        // back to the host name.
        assertNull(resolver.resolve(library, client, "http://home:4533", "ann"))
        assertTrue("from elsewhere (dan)" in RockboxMapper.buildReplaceWarning(other, "http://home:4533", "ann", emptyList(), null)!!)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theSyncPickerOffersTheAlbumsPastTheFirstPage() = runComposeUiTest {
        // 501 albums, given 500 a page.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Serves up to 500 albums from the offset, out of 501 in all, so the second
                    // page holds only Album 500.
                    val offset = request.requestUrl!!.queryParameter("offset")?.toInt() ?: 0
                    val albums = (offset until minOf(offset + 500, 501)).joinToString(",") { """{"id":"al$it","name":"Album $it"}""" }
                    return MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1","albumList2":{"album":[$albums]}}}""")
                }
            }
            start()
        }
        try {
            val client = SubsonicClient(ServerConfig(server.url("/").toString(), "ann", "pw"), OkHttpClient())
            val sink = RockboxPlaylistSink(OkHttpClient(), CoroutineScope(Dispatchers.Default))
            setContent { RockboxMapper.RockboxSyncView(player(), client, sink, null, null, null, DesktopSettings()) }
            onAllNodes(isSelectable())[1].performClick()
            onNodeWithText("Albums").performClick()
            onNode(hasSetTextAction()).performTextInput("Album 50")
            // Album 500 exists only on the second page, so its appearance under the typed filter
            // shows that the picker fetched past the first page.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Album 500").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            server.shutdown()
        }
    }
}
