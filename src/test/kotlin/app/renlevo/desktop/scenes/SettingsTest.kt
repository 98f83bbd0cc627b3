/*
 * Tests settings, the setup wizard, the licence rules and the hub's licence wall, working against
 * the data folder that Maven points RENLEVO_DATA_DIR at. clean and stop delete the settings,
 * servers and trial files before and after every test, so each starts from defaults with no trial.
 * stop also releases any hub's playback and cancels the shared scope. UI tests sign in through
 * SecretStore and run the hub against a MockWebServer that answers every call with an empty ok.
 * One test also starts the app in child JVMs to check the wall on the command line.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import app.renlevo.android.model.AccentColor
import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.settings.SettingCategory
import app.renlevo.desktop.AppState
import app.renlevo.desktop.ApplyFlagSetCoroutine
import app.renlevo.desktop.ClearPendingFlagCoroutine
import app.renlevo.desktop.DesktopApp
import app.renlevo.desktop.KeyHandlers
import app.renlevo.desktop.SecretStore
import app.renlevo.desktop.StartupDestination
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.licensing.LicenseManager
import app.renlevo.desktop.licensing.LicenseState
import app.renlevo.desktop.tui.TuiMain
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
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
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SettingsTest {
    /**
     * The data folder the app itself reads, so the stores built here share their files with the
     * app.
     */
    private val dir = DataDirectories.dataDir()
    private val files = listOf("settings.json", "servers.json", "trial-start")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Kept so stop can release the playback of a hub a test built.
     */
    private var app: AppState? = null

    @BeforeTest
    fun clean() {
        // Stops here, before any file is deleted, unless RENLEVO_DATA_DIR is set.
        check(System.getenv("RENLEVO_DATA_DIR") != null) { "run the tests through Maven" }
        files.forEach { Files.deleteIfExists(dir.resolve(it)) }
    }

    @AfterTest
    fun stop() {
        app?.playback?.release()
        scope.cancel()
        files.forEach { Files.deleteIfExists(dir.resolve(it)) }
    }

    /** A server that answers every call with an empty "ok". */
    private fun okServer() = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"subsonic-response":{"status":"ok","version":"1.16.1"}}""")
        }
        start()
    }

    /** The hub, signed in to [server]. */
    private fun hubSignedInTo(server: MockWebServer): AppState {
        // Stores the credentials, then builds the hub and keeps it for stop.
        SecretStore().save(ServerConfig(server.url("/").toString(), "ann", "pw"))
        return AppState(scope).also { app = it }
    }

    @Test
    fun aControlChangesItsSettingAndARestartKeepsIt() {
        val store = SettingsStore()
        // The Stream quality row has exactly one control; single throws otherwise.
        val stream = SettingsRows.controlsOf(SettingsRows.rowsOf(SettingCategory.PLAYBACK).first { it.label == "Stream quality" }).single()
        @Suppress("UNCHECKED_CAST")
        store.update { (stream as RowControl.Pick<AudioQuality>).set(it, AudioQuality.KBPS_128) }
        store.update { it.copy(hideMixesInPlaylists = true, playback = it.playback.copy(openNowPlayingOnPlay = true)) }
        // A new store reads from disk, so these checks prove the changes were saved.
        val reloaded = SettingsStore().current
        assertEquals(AudioQuality.KBPS_128, reloaded.quality.unmetered)
        assertTrue(reloaded.hideMixesInPlaylists && reloaded.playback.openNowPlayingOnPlay)
        // Record everything turns every logging channel on.
        val everything = SettingsRows.controlsOf(SettingsRows.rowsOf(SettingCategory.TROUBLESHOOTING).first { it.label == "Record everything" }).single() as RowControl.Toggle
        store.update { everything.set(it, true) }
        // The toggle reads back as on once every channel is on.
        assertTrue(everything.get(store.current))
    }

    @Test
    fun theSnapshotCarriesRenamedSettingsBothWays() {
        val settings = DesktopSettings().copy(
            quality = DesktopSettings().quality.copy(unmetered = AudioQuality.KBPS_256, remote = AudioQuality.KBPS_96),
            accent = AccentColor("3366FF"),
            artworkLook = "artworkColour",
            pauseFade = DesktopSettings().pauseFade.copy(durationSeconds = 2.0),
            hideMixesInPlaylists = true,
            offlineLibraryStatus = "kept",
        )
        // The snapshot holds renamed fields: the unmetered quality as streamQuality, the accent as
        // hex and the look as a raw string.
        val snapshot = DesktopSettingsSnapshot.from(settings)
        assertEquals(AudioQuality.KBPS_256, snapshot.streamQuality)
        assertEquals("3366FF", snapshot.accentHex)
        assertEquals("artworkColour", snapshot.artworkLookRaw)
        // Written back over the defaults it gives the same settings; the offline status is not its to write.
        assertEquals(settings.copy(offlineLibraryStatus = null), snapshot.applyTo(DesktopSettings()))
        // Applied over other settings, only the changed accent differs.
        assertEquals(snapshot.copy(accentHex = "FB9C2A").applyTo(settings).accent, AccentColor("FB9C2A"))
    }

    @Test
    fun searchFindsDesktopRowsByKeywordAndCategoryAndEveryRowHasAnEntry() {
        // The keyword finds Stream quality but not the WiFi variant, which is absent here.
        val byKeyword = SettingsRows.search("bitrate").map { it.category to it.label }
        assertTrue(SettingCategory.PLAYBACK to "Stream quality" in byKeyword)
        assertFalse(byKeyword.any { it.second == "Stream quality on WiFi" })
        // The category's shown name matches too: every Rockbox row comes back for "rockbox".
        assertEquals(SettingsRows.rowsOf(SettingCategory.ROCKBOX), SettingsRows.search("Rockbox").filter { it.category == SettingCategory.ROCKBOX })
        // A blank query returns nothing rather than every row.
        assertTrue(SettingsRows.search("  ").isEmpty())
        val phoneOnly = setOf(SettingCategory.ANDROID_AUTO, SettingCategory.WATCH, SettingCategory.WIDGETS)
        assertTrue(SettingsRows.categories.none { it in phoneOnly })
        // Every row of every category has at least one control.
        val bare = SettingsRows.categories.flatMap { SettingsRows.rowsOf(it) }.filter { SettingsRows.controlsOf(it).isEmpty() }
        assertEquals(emptyList(), bare.map { it.label })
    }

    @Test
    fun theWizardWalksNineStepsAndFinishesOnTheLast() {
        assertEquals(9, SetupStep.entries.size)
        assertEquals(SetupStep.WELCOME to SetupStep.WORTH_KNOWING_ABOUT, SetupStep.entries.first() to SetupStep.entries.last())
        val step = mutableIntStateOf(0)
        var finished = 0
        // With 9 steps, 8 advances reach index 8 without finishing; a ninth advance on the last
        // step finishes once and stays at 8.
        repeat(8) { advanceStep(9, { finished++ }, step) }
        assertEquals(8 to 0, step.intValue to finished)
        advanceStep(9, { finished++ }, step)
        assertEquals(8 to 1, step.intValue to finished)
        goBack(step)
        assertEquals(7, step.intValue)
        // Only an Enter key-down while focused advances; a key-up, no focus or another key does
        // not.
        assertTrue(SetupWizardKeys.isAdvanceKey(KeyEventType.KeyDown, Key.Enter, focused = true))
        assertFalse(SetupWizardKeys.isAdvanceKey(KeyEventType.KeyUp, Key.Enter, focused = true))
        assertFalse(SetupWizardKeys.isAdvanceKey(KeyEventType.KeyDown, Key.Enter, focused = false))
        assertFalse(SetupWizardKeys.isAdvanceKey(KeyEventType.KeyDown, Key.Spacebar, focused = true))
    }

    @Test
    fun aFirstStartShowsTheWizardOnceAndFinishingMarksItCompleted() = runBlocking {
        SecretStore().save(ServerConfig("http://127.0.0.1:9", "ann", "pw"))
        val hub = AppState(scope).also { app = it }
        // With a saved server and no settings file, the hub starts in the wizard.
        assertEquals(StartupDestination.SETUP_WIZARD, hub.startupDestination.value)
        val settings = mutableStateOf(hub.settingsStore.current)
        val shown = mutableStateOf(false)
        // Showing the wizard clears setupWizardPending in the store, so it is not shown again.
        ClearPendingFlagCoroutine(hub, settings, shown).invokeWithScope(this)
        assertTrue(shown.value)
        assertFalse(hub.settingsStore.current.setupWizardPending)
        ApplyFlagSetCoroutine(hub).invokeWithScope(this)
        // Completion is read back through a fresh store, so it was written to disk.
        assertTrue(SettingsStore().current.setupWizardCompleted)
        // A start with settings kept from before has no wizard waiting.
        assertFalse(SettingsStore().current.setupWizardPending)
    }

    @Test
    fun theLicenceWallStandsOnWindowsOnlyAfterTheTrialAndNoKeyPassesIt() {
        val start = LocalDate.of(2026, 1, 1)
        // Off Windows no licence is needed, and the trial start must not even be read; the lambda
        // would throw.
        assertEquals(LicenseManager.NotRequired, LicenseState.status("Linux", start) { error("no trial off Windows") })
        // 14 days on day 0, 1 on day 13, expired on day 14: the days left are 14 minus the days
        // since the start.
        assertEquals(LicenseManager.Trial(14), LicenseState.status("Windows 11", start) { start })
        assertEquals(LicenseManager.Trial(1), LicenseState.status("Windows 11", start.plusDays(13)) { start })
        assertEquals(LicenseManager.TrialExpired, LicenseState.status("Windows 11", start.plusDays(14)) { start })
        // A running trial shows a reminder unless the second flag is set; an expired trial shows
        // the wall regardless of it.
        assertEquals(LicenceScreen.NONE, licenceScreen(LicenseManager.NotRequired, false))
        assertEquals(LicenceScreen.REMINDER, licenceScreen(LicenseManager.Trial(3), false))
        assertEquals(LicenceScreen.NONE, licenceScreen(LicenseManager.Trial(3), true))
        assertEquals(LicenceScreen.WALL, licenceScreen(LicenseManager.TrialExpired, true))
        // The key is trimmed before the check, and a blank key gets a prompt instead of the
        // not-valid message.
        assertEquals(LicenseManager.KeyError("That licence key is not valid."), LicenseState.activate(" RNLV-1234-ABCD-5678 "))
        assertEquals(LicenseManager.KeyError("Enter a licence key."), LicenseState.activate("  "))
        assertFalse(LicenseState.isLicensedPlatform("Windows 11"))
        // The trial starts on the first start and keeps that day.
        assertEquals(start, LicenseState.trialStart(start, dir))
        assertEquals(start, LicenseState.trialStart(start.plusDays(30), dir))
        assertEquals("1 day left in your trial", trialDaysText(1))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theWallStandsInPlaceOfTheWindowAndNoShortcutActsBehindIt() = runComposeUiTest {
        val server = okServer()
        try {
            val hub = hubSignedInTo(server)
            // While the licence allows, the shell shows Home and a key handler is registered.
            setContent { DesktopApp(hub, {}, {}, {}, {}, {}, {}, false, false, {}, { it }) }
            assertTrue(onAllNodesWithText("Home").fetchSemanticsNodes().isNotEmpty(), "the shell")
            assertNotNull(KeyHandlers.keyEventHandler)
            // Expiring the licence live puts the wall in place of the shell and removes the key
            // handler.
            hub.licence.value = LicenseManager.TrialExpired
            onNodeWithText("RenleVo for Windows").assertExists()
            assertTrue(onAllNodesWithText("Home").fetchSemanticsNodes().isEmpty(), "no shell behind the wall")
            assertNull(KeyHandlers.keyEventHandler)
        } finally {
            server.shutdown()
        }
        // The terminal client's starts, in a child on a keyed platform whose trial began 30 days
        // ago in the platform's data folder: RENLEVO_DATA_DIR points at a fresh folder, and that
        // starts no new trial.
        val home = Files.createTempDirectory("renlevo-home")
        // Dated 30 days back, past the 14-day trial checked above.
        Files.createDirectories(home.resolve("AppData/Roaming/RenleVo")).resolve("trial-start").let { Files.writeString(it, "${LocalDate.now().minusDays(30)}") }
        val elsewhere = Files.createTempDirectory("renlevo-data")
        fun renlevo(vararg args: String): Pair<Int, String> {
            val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
            // os.name puts the child on the Windows path, user.home leads it to the planted home
            // folder, and headless keeps AWT off any screen.
            val options = listOf("-Dos.name=Windows 11", "-Duser.home=$home", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"))
            val builder = ProcessBuilder(listOf(java) + options + "app.renlevo.desktop.MainKt" + args).redirectErrorStream(true)
            builder.environment().apply {
                put("RENLEVO_DATA_DIR", "$elsewhere")
                listOf("APPDATA", "DISPLAY", "WAYLAND_DISPLAY").forEach(::remove)
            }
            val process = builder.start()
            // Closing stdin gives the child end of input at once, so it never waits on it.
            process.outputStream.close()
            // All output is read before waitFor so the child cannot block on a full pipe.
            val out = process.inputStream.bufferedReader().readText()
            assertTrue(process.waitFor(60, TimeUnit.SECONDS))
            return process.exitValue() to out
        }
        val wall = "RenleVo: your trial has finished. Enter a licence key in the RenleVo window to carry on."
        // The TUI, a single item argument and a bare start each exit with 1 and print the wall
        // message.
        for (args in listOf(listOf("--tui"), listOf("al-1"), emptyList())) {
            val (exit, out) = renlevo(*args.toTypedArray())
            assertEquals(1, exit, out)
            assertTrue(wall in out, out)
        }
        // --version still works past the wall: it exits 0 and prints only the version.
        assertEquals(0 to "RenleVo ${TuiMain.VERSION}", renlevo("--version").let { (exit, out) -> exit to out.trim() })
        // No trial was started in the data folder the variable points at.
        assertFalse(Files.exists(elsewhere.resolve("trial-start")))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun anAddressTheServerCheckRefusesIsNotShownSaved() = runComposeUiTest {
        val server = okServer()
        try {
            val hub = hubSignedInTo(server)
            setContent { SettingsScene(hub) }
            onAllNodesWithText("Edit")[0].performClick()
            // Replaces the address field that holds the mock server's port with an address where
            // the server check fails.
            onNode(hasSetTextAction() and hasText("${server.port}", substring = true)).performTextReplacement("http://127.0.0.1:1")
            onNodeWithText("Save changes").performScrollTo().performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Couldn't update server address").fetchSemanticsNodes().isNotEmpty() }
            // After the error appears, no Saved confirmation is shown.
            assertTrue(onAllNodesWithText("Saved").fetchSemanticsNodes().isEmpty())
        } finally {
            server.shutdown()
        }
    }
}
