package app.renlevo.desktop.system

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.WString

/** Brings the running RenleVo's window forward on Windows, found by its title. */
object WindowsRaise {

    private const val WINDOW_TITLE = "RenleVo"
    private const val SW_RESTORE = 9

    internal interface User32 : Library {
        fun FindWindowW(className: WString?, windowName: WString?): Pointer?
        fun IsWindowVisible(hWnd: Pointer): Boolean
        fun IsIconic(hWnd: Pointer): Boolean
        fun ShowWindow(hWnd: Pointer, nCmdShow: Int): Boolean
        fun SetForegroundWindow(hWnd: Pointer): Boolean
    }

    /**
     * True when the window was found and brought to the front. False off Windows, and when the
     * window is hidden in the tray: only the running RenleVo can show it from there.
     */
    fun raiseRunningWindow(): Boolean {
        if (!Platform.isWindows()) return false
        val user32 = runCatching { Native.load("user32", User32::class.java) }.getOrNull() ?: return false
        val window = user32.FindWindowW(null, WString(WINDOW_TITLE)) ?: return false
        if (!user32.IsWindowVisible(window)) return false
        if (user32.IsIconic(window)) user32.ShowWindow(window, SW_RESTORE)
        return user32.SetForegroundWindow(window)
    }
}
