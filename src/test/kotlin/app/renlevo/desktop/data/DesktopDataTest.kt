/*
 * Exercises files under DataDirectories.dataDir(): SettingsStore saving, reloading, replacing bad
 * values and surviving unreadable files, the glass crash guard's armed marker, and
 * WindowFrameStore. Each test starts from an emptied folder, so a new store reads only what that
 * test wrote.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.AccentColor
import app.renlevo.android.model.ArtworkSize
import app.renlevo.android.model.ArtworkTreatment
import app.renlevo.android.model.Crossfade
import app.renlevo.android.model.CustomEqualizerPreset
import app.renlevo.android.model.LibrarySettings
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopDataTest {
    private val dir: Path = DataDirectories.dataDir()
    private val settingsFile = dir.resolve("settings.json")

    @BeforeTest
    fun cleanDataDir() {
        // Surefire points RENLEVO_DATA_DIR into target/; never clean a real data folder.
        check(System.getenv("RENLEVO_DATA_DIR") != null) { "run the tests through Maven" }
        // Deleting and recreating the folder leaves an empty directory, so no settings or markers
        // carry over between tests.
        if (Files.exists(dir)) dir.toFile().deleteRecursively()
        Files.createDirectories(dir)
    }

    @Test
    fun settingsSurviveARestart() {
        val store = SettingsStore()
        store.update {
            it.copy(
                appearance = ThemeMode.LIGHT,
                accent = AccentColor("3366FF"),
                startAtLogin = true,
                crossfade = Crossfade(enabled = true, seconds = 8f),
                equalizerPresets = listOf(CustomEqualizerPreset("Mine", List(10) { 1f })),
                rockboxFolderLayout = "template",
                homeTileDensity = ArtworkSize.COMPACT,
                nowPlayingLastPanel = SidePanel.LYRICS,
                diagnosticChannels = setOf("playback"),
            )
        }
        assertEquals(ThemeMode.LIGHT, store.state.value.appearance)
        // A fresh SettingsStore reads back the file the update wrote, so the whole settings object
        // must match.
        assertEquals(store.current, SettingsStore().current)
    }

    @Test
    fun unknownAndOutOfRangeValuesFallBack() {
        Files.writeString(
            settingsFile,
            """{"appearance": "PURPLE", "karaokeMode": "SHOUT", "accentHex": "no colour", "somethingNew": 1,
               "rockboxTracksAtOnce": 9, "rockboxFolderLayout": "flat", "replayGainPreampDb": 40,
               "equalizerCustomBandsDb": [1, 2, 3], "textSizePercent": 300, "crossfadeSeconds": 99,
               "jumpIntervalSeconds": 7, "cacheSizeLimitBytes": 1, "outputVolume": 3,
               "artworkTreatment": "filled", "rightPanelStyle": "sideways"}""",
        )
        val d = DesktopSettings()
        val expected = d.copy(
            rockboxTracksAtOnce = 4,
            replayGain = d.replayGain.copy(preampDb = 15f),
            textSizePercent = 150,
            crossfade = d.crossfade.copy(seconds = 12f),
            library = LibrarySettings(cacheSizeLimitBytes = 256L * 1024 * 1024),
            // The artist page follows the general treatment until it has its own.
            artworkTreatment = ArtworkTreatment.FILLED,
            artistPageArtworkTreatment = ArtworkTreatment.FILLED,
        )
        // Out-of-range numbers are replaced: 9 tracks at once becomes 4, a 40 dB preamp 15, 300
        // percent text 150, 99 crossfade seconds 12, a 1-byte cache limit 256 MiB; lowercase
        // filled maps to FILLED, and every other field equals its default.
        assertEquals(expected, SettingsStore().current)
    }

    @Test
    fun unreadableOrUnwritableFileKeepsTheAppGoing() {
        Files.writeString(settingsFile, "{ not json")
        assertEquals(DesktopSettings(), SettingsStore().current)

        // A folder where the file should be: it can be neither read nor replaced.
        Files.delete(settingsFile)
        // A non-empty directory at the settings path can be neither parsed nor deleted and
        // overwritten; the update still applies in memory and the directory is left as it was.
        Files.createDirectories(settingsFile.resolve("in-the-way"))
        val store = SettingsStore()
        store.update { it.copy(showTrayIcon = false) }
        assertFalse(store.current.showTrayIcon)
        assertTrue(Files.isDirectory(settingsFile))
    }

    @Test
    fun glassGuardLeftArmedIsSeenByTheNextStart() {
        assertFalse(GlassCrashGuard.wasLeftArmed())
        GlassCrashGuard.arm()
        // Arming leaves a marker that wasLeftArmed sees until disarm clears it; the first check
        // relies on the emptied folder.
        assertTrue(GlassCrashGuard.wasLeftArmed())
        GlassCrashGuard.disarm()
        assertFalse(GlassCrashGuard.wasLeftArmed())
    }

    @Test
    fun windowFrameIsRestoredAndABadFileIsIgnored() {
        assertNull(WindowFrameStore().load())
        val frame = WindowFrame(x = 40f, y = 60.5f, width = 1024f, height = 700f)
        WindowFrameStore().save(frame)
        assertEquals(frame, WindowFrameStore().load())
        Files.writeString(dir.resolve("window.json"), "{\"x\": 1}")
        // A frame file missing fields loads as null rather than as a partly filled frame.
        assertNull(WindowFrameStore().load())
    }
}
