package app.renlevo.desktop

import app.renlevo.desktop.system.Mpris
import java.awt.SystemTray
import java.util.Locale

/**
 * Platform checks for the system tray and for what the window-close button does.
 */
object PlatformSupport {

    fun bothTrue(a: Boolean, b: Boolean): Boolean = a && b

    /**
     * What the window-close button should do: hide when a tray is there to reopen the app
     * from, otherwise minimize.
     */
    fun trayActionFor(trayVisible: Boolean): TrayCloseAction =
        if (trayVisible) TrayCloseAction.HIDE else TrayCloseAction.MINIMIZE

    /**
     * The window-close action for this session: hide to tray on Linux when the MPRIS
     * service is exported, minimize everywhere else.
     */
    fun resolveTrayAction(): TrayCloseAction {
        // A missing os.name becomes "" and counts as not Linux. Locale.ROOT keeps lowercasing
        // independent of the default locale.
        val onLinux = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT).contains("linux")
        // Both arguments are evaluated before the call, so Mpris.exported is read even off Linux.
        return trayActionFor(bothTrue(onLinux, Mpris.exported))
    }

    /** Whether the tray is shown: enabled in the settings and supported by the platform. */
    fun shouldShowTray(enabled: Boolean, supported: Boolean): Boolean = enabled && supported

    /** Logical AND of three conditions. */
    fun allTrue(first: Boolean, second: Boolean, third: Boolean): Boolean = first && shouldShowTray(second, third)

    /**
     * Whether the window starts hidden: always when the user asked for it, and on a start at login
     * when starting at login is on.
     */
    fun shouldStartMinimized(startMinimized: Boolean, startAtLogin: Boolean, launchedAtLogin: Boolean): Boolean =
        startMinimized || (startAtLogin && launchedAtLogin)

    /** The autostart entry starts RenleVo with RENLEVO_AUTOSTART=1. */
    fun launchedAtLogin(): Boolean = System.getenv("RENLEVO_AUTOSTART") == "1"

    /**
     * Catching Throwable makes Errors as well as exceptions return false.
     */
    fun isTraySupported(): Boolean = try {
        SystemTray.isSupported()
    } catch (e: Throwable) {
        // Any failure counts as unsupported.
        false
    }
}
