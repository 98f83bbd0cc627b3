/*
 * Drives the terminal client and its setup screen against a MockWebServer. Before each test, the
 * server is started and its address and credentials are saved with SecretStore. After each test,
 * playback, the coroutine scope and the server are torn down, and the saved secret and settings
 * are reset, so no state carries over. Work done on background coroutines or on the client thread
 * is awaited by polling through waitFor rather than assumed to be finished.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppState
import app.renlevo.desktop.SecretStore
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.SettingsStore
import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** The terminal client on a virtual terminal, signed in to a mock server. */
class TerminalClientTest {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. stop() cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val server = MockWebServer()
    /**
     * Kept so stop() can release the playback of whichever AppState the test created.
     */
    private var app: AppState? = null

    @BeforeTest
    fun start() {
        // Removes the plays file from the data directory, so the heatmap starts empty. The second
        // test relies on this.
        Files.deleteIfExists(DataDirectories.dataDir().resolve("plays.jsonl"))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request is answered with status ok. Only getAlbumList2 also gets the one
                // album; the fragment starts with a comma so it splices into the JSON object
                // below.
                val albums = if (request.requestUrl!!.encodedPath == "/rest/getAlbumList2") {
                    ""","albumList2":{"album":[{"id":"al-1","name":"Blue Train","artist":"John Coltrane","year":1957}]}"""
                } else {
                    ""
                }
                return MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1"$albums}}""")
            }
        }
        server.start()
        // Saves the mock server's address and credentials, which AppState uses to sign in.
        SecretStore().save(ServerConfig(server.url("/").toString(), "ann", "pw"))
    }

    @AfterTest
    fun stop() {
        app?.playback?.release()
        scope.cancel()
        server.shutdown()
        SecretStore().clear()
        // Resets the settings to their defaults so a change made in one test doesn't leak into the
        // next.
        SettingsStore().update { DesktopSettings() }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 50 ms for up to 10 seconds. On timeout, check throws IllegalStateException
        // naming what was awaited.
        val until = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `setup keys change the window's settings, and Esc and Ctrl+C leave it`() {
        SettingsStore().update { DesktopSettings() }
        val hub = AppState(scope).also { app = it }
        // The callback does nothing; the test only looks at the ScreenResult each key returns.
        val setup = TuiSetupScreen(hub, TuiTheme.of(hub.settingsStore.current, ascii = true), scope) { _, _ -> }
        // After these five keys, the wait below expects direct playback to be on and unmetered
        // quality to be 320 kbps.
        setup.handleKey(KeyStroke(KeyType.PageDown))
        setup.handleKey(KeyStroke('n', false, false))
        setup.handleKey(KeyStroke(KeyType.ArrowRight))
        setup.handleKey(KeyStroke(KeyType.Tab))
        setup.handleKey(KeyStroke(' ', false, false))
        // Each key saves on its own coroutine, so both changes are awaited.
        waitFor("the settings") {
            hub.settingsStore.current.playback.directPlayback && hub.settingsStore.current.quality.unmetered == AudioQuality.KBPS_320
        }
        assertEquals(AudioQuality.KBPS_320, hub.settingsStore.current.quality.unmetered)
        // Escape finishes the setup, while 'c' with Ctrl held quits.
        assertEquals(TuiSetupScreen.ScreenResult.Finished, setup.handleKey(KeyStroke(KeyType.Escape)))
        assertEquals(TuiSetupScreen.ScreenResult.Quit, setup.handleKey(KeyStroke('c', true, false)))
    }

    @Test
    fun `the screens browse the server and show the heatmap, and q quits`() {
        // Setup is marked completed before the client starts.
        SettingsStore().update { it.copy(setupWizardCompleted = true) }
        val hub = AppState(scope).also { app = it }
        val terminal = DefaultVirtualTerminal(TerminalSize(100, 30))
        val lanterna = TerminalScreen(terminal).apply { startScreen() }
        // run blocks until the client quits, so it gets a thread of its own. The test feeds keys
        // and reads the screen from outside.
        val client = thread { TerminalClient(hub, scope, null).run(lanterna) }
        // Reads the whole 100×30 virtual screen as text, one line per row.
        fun text() = (0 until 30).joinToString("\n") { row -> (0 until 100).joinToString("") { terminal.getCharacter(it, row).characterString } }

        waitFor("the library") { text().contains("Playlists") }
        // Enter on the library shows the single album the mock server returns, along with its
        // artist and year.
        terminal.addInput(KeyStroke(KeyType.Enter))
        waitFor("the albums") { text().contains("Blue Train") && text().contains("John Coltrane · 1957") }
        terminal.addInput(KeyStroke('3', false, false))
        waitFor("the heatmap") { text().contains("Last 30 days") }
        // The heatmap is empty because the plays file was deleted in start().
        assertTrue(text().contains("Nothing recorded yet. This fills as you listen."))
        terminal.addInput(KeyStroke('q', false, false))
        // If 'q' didn't end run, the thread would still be alive after the 5-second join and the
        // assertion would fail.
        client.join(5_000)
        assertFalse(client.isAlive)
    }
}
