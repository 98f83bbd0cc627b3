/*
 * Checks how ThemeColors derives readable colours from an accent and how readDarkTheme reads the
 * desktop dark-mode setting on Windows, macOS and Linux. The dark-mode cases replace running real
 * commands with a function that answers by the command's last argument.
 */
package app.renlevo.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import app.renlevo.android.model.AccentColor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ThemeTest {
    private fun contrast(a: Color, b: Color): Float {
        // The standard contrast ratio: adding 0.05 to each relative luminance and sorting the
        // higher first keeps the ratio at 1 or above whatever the argument order.
        val (hi, lo) = listOf(a.luminance() + 0.05f, b.luminance() + 0.05f).sortedDescending()
        return hi / lo
    }

    @Test
    fun accentIsMadeReadableAndGetsContrastingContent() {
        val light = ThemeColors.light(AccentColor("FB9C2A"))
        // The raw light accent stays below the 4.5:1 text threshold, so highlight has to be a
        // different colour that reaches it.
        assertTrue(contrast(light.accent, light.background) < 4.5f)
        assertNotEquals(light.accent, light.highlight)
        assertTrue(contrast(light.highlight, light.background) >= 4.5f)
        assertEquals(Color.Black, light.onAccent)
        val dark = ThemeColors.dark(AccentColor("1A237E"))
        assertEquals(Color.White, dark.onAccent)
        assertTrue(contrast(dark.accentText, dark.background) >= 4.5f)
        // Synonyms follow a copied colour.
        assertEquals(Color.Red, dark.copy(textSecondary = Color.Red).secondaryText())
    }

    @Test
    fun desktopDarkModeIsReadPerSystem() {
        // Returns the answer paired with the command's last element, or null when no pair matches.
        fun answers(vararg pairs: Pair<String, String?>): (List<String>) -> String? =
            { cmd -> pairs.firstOrNull { cmd.last() == it.first }?.second }
        val reg = "\n    AppsUseLightTheme    REG_DWORD    0x%s\n"
        assertTrue(readDarkTheme("Windows 11", answers("AppsUseLightTheme" to reg.format("0"))))
        assertFalse(readDarkTheme("Windows 11", answers("AppsUseLightTheme" to reg.format("1"))))
        assertTrue(readDarkTheme("Mac OS X", answers("AppleInterfaceStyle" to "Dark\n")))
        assertFalse(readDarkTheme("Mac OS X", answers()))
        assertTrue(readDarkTheme("Linux", answers("color-scheme" to "'prefer-dark'\n")))
        // When color-scheme is 'default' the GTK theme name decides: Adwaita-dark counts as dark,
        // Adwaita does not.
        assertTrue(readDarkTheme("Linux", answers("color-scheme" to "'default'\n", "gtk-theme" to "'Adwaita-dark'\n")))
        assertFalse(readDarkTheme("Linux", answers("color-scheme" to "'default'\n", "gtk-theme" to "'Adwaita'\n")))
        assertFalse(readDarkTheme("Linux", answers()))
    }
}
