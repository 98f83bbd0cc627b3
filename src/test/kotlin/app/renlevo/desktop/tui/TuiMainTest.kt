/*
 * Checks how TuiMain.parse turns command-line arguments, together with whether a display is
 * present, into a Launch. Plain options pick the GUI, the terminal client, the service, the
 * current-track query or a printed text. A usage error becomes a Print with exit code 2. An item
 * to open or a config request is wrapped in NoDisplay along with the launch to fall back to.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.MediaItem
import app.renlevo.desktop.tui.TuiMain.Launch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class TuiMainTest {

    /**
     * By default a display is present.
     */
    private fun parse(vararg args: String, display: Boolean = true) = TuiMain.parse(arrayOf(*args), display)

    @Test
    fun `each option picks its launch`() {
        assertEquals(Launch.Gui(safeMode = false), parse())
        assertEquals(Launch.Gui(safeMode = true), parse("--no-frosted-glass"))
        assertEquals(Launch.Terminal, parse("--tui"))
        assertEquals(Launch.Terminal, parse("--terminal"))
        assertEquals(Launch.Service, parse("--service"))
        assertEquals(Launch.CurrentTrack, parse("--current-track"))
        // Version and help are printed with exit code 0.
        assertEquals(Launch.Print("RenleVo 1.0.34", 0), parse("--version"))
        val help = assertIs<Launch.Print>(parse("-h"))
        assertEquals(0, help.exitCode)
        assertTrue(help.text.startsWith("Usage: renlevo"))
    }

    @Test
    fun `an unknown option prints the error and the usage with exit code 2`() {
        // An unknown option fails even after a valid one. The text is the error, a blank line,
        // then the usage.
        val print = assertIs<Launch.Print>(parse("--tui", "--bogus"))
        assertEquals(2, print.exitCode)
        assertTrue(print.text.startsWith("renlevo: unknown option: --bogus\n\nUsage: renlevo"))
    }

    @Test
    fun `usage errors`() {
        // Two launch options, two items to open, and a UI scale of 20 are each refused as usage
        // errors.
        assertEquals(2, assertIs<Launch.Print>(parse("--service", "--tui")).exitCode)
        assertEquals(2, assertIs<Launch.Print>(parse("a.flac", "b.flac")).exitCode)
        assertEquals(2, assertIs<Launch.Print>(parse("--ui-scale=20")).exitCode)
    }

    @Test
    fun `a request goes to the window or the terminal client`() {
        val open = MediaItem.Open("http://radio.example/stream")
        // With a display present the flag is false, and the last field keeps the launch the other
        // options chose.
        assertEquals(Launch.NoDisplay(open, false, Launch.Gui(true)), parse("--no-frosted-glass", open.target))
        assertEquals(Launch.NoDisplay(open, false, Launch.Terminal), parse("--tui", open.target))
        assertEquals(
            Launch.NoDisplay(MediaItem.Config(MediaItem.Setting.UI_SCALE, 125), false, Launch.Gui(false)),
            parse("--ui-scale=125"),
        )
        // "auto" saves no value, and a bare "--ui-scale" becomes a query instead of a change.
        assertEquals(MediaItem.Config(MediaItem.Setting.UI_SCALE, null), assertIs<Launch.NoDisplay>(parse("--ui-scale=auto")).request)
        assertEquals(MediaItem.Query(MediaItem.Setting.UI_SCALE), assertIs<Launch.NoDisplay>(parse("--ui-scale")).request)
    }

    @Test
    fun `without a display the terminal client starts with a notice unless asked for`() {
        // Without a display the flag is true and the terminal client is chosen, both with no
        // arguments and with an item.
        assertEquals(Launch.NoDisplay(null, true, Launch.Terminal), parse(display = false))
        assertEquals(Launch.NoDisplay(MediaItem.Open("a.flac"), true, Launch.Terminal), parse("a.flac", display = false))
        // An explicit "--tui" or "--service" gives its own launch, with no notice flag, even
        // without a display.
        assertEquals(Launch.Terminal, parse("--tui", display = false))
        assertEquals(Launch.Service, parse("--service", display = false))
    }
}
