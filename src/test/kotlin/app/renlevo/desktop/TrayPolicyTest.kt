/*
 * Checks PlatformSupport's pure tray decisions: whether closing hides or minimises the window,
 * whether the tray icon shows and whether the app starts hidden.
 */
package app.renlevo.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TrayPolicyTest {
    @Test
    fun closingHidesOnlyWhenATrayCanBringTheWindowBack() {
        assertEquals(TrayCloseAction.HIDE, PlatformSupport.trayActionFor(trayVisible = true))
        assertEquals(TrayCloseAction.MINIMIZE, PlatformSupport.trayActionFor(trayVisible = false))
        assertFalse(PlatformSupport.shouldShowTray(enabled = true, supported = false))
        assertFalse(PlatformSupport.shouldShowTray(enabled = false, supported = true))
    }

    @Test
    fun startsHiddenWhenAskedOrWhenStartedAtLogin() {
        assertTrue(PlatformSupport.shouldStartMinimized(startMinimized = true, startAtLogin = false, launchedAtLogin = false))
        // Start-at-login hides the window only when this launch came from login; the setting
        // alone, or a login launch without it, leaves the window shown.
        assertTrue(PlatformSupport.shouldStartMinimized(startMinimized = false, startAtLogin = true, launchedAtLogin = true))
        assertFalse(PlatformSupport.shouldStartMinimized(startMinimized = false, startAtLogin = true, launchedAtLogin = false))
        assertFalse(PlatformSupport.shouldStartMinimized(startMinimized = false, startAtLogin = false, launchedAtLogin = true))
    }
}
