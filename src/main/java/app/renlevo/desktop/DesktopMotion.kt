/*
 * Reports whether desktop animations are switched off, choosing a check from the os.name property:
 * a JNA call to user32's SystemParametersInfoW on Windows, or a gsettings query on Linux. Any
 * other platform, timeout, failed call or exception yields false.
 */
package app.renlevo.desktop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.util.concurrent.TimeUnit

/** Best-effort detection of whether the desktop has animations turned off. */
internal object DesktopMotion {

    private interface User32Animation : Library {
        fun SystemParametersInfoW(
            uiAction: Int,
            uiParam: Int,
            pvParam: Pointer,
            fWinIni: Int
        ): Boolean
    }

    fun isAnimationDisabled(): Boolean = runCatching {
        val os = System.getProperty("os.name")?.lowercase().orEmpty()
        when {
            os.contains("win") -> isWindowsAnimationDisabled()
            os.contains("linux") -> {
                val p = ProcessBuilder("gsettings", "get", "org.gnome.desktop.interface", "enable-animations")
                    .redirectErrorStream(true)
                    .start()
                // Waits at most two seconds; a hung gsettings process is destroyed and treated as
                // animations enabled.
                if (!p.waitFor(2, TimeUnit.SECONDS)) {
                    p.destroy()
                    return@runCatching false
                }
                // Only the trimmed output "false" counts as disabled, so error text merged into
                // the stream also reads as enabled.
                p.inputStream.bufferedReader().readText().trim().equals("false", ignoreCase = true)
            }
            else -> false
        }
    }.getOrDefault(false)

    private fun isWindowsAnimationDisabled(): Boolean = runCatching {
        val user32 = Native.load("user32", User32Animation::class.java)
        val enabled = Memory(BOOL_SIZE)
        val enabledOk = user32.SystemParametersInfoW(
            SPI_GETCLIENTAREANIMATION,
            0,
            enabled,
            0
        )
        if (!enabledOk) return@runCatching false
        // The call writes a 4-byte BOOL into the buffer; zero there means client-area animation is
        // off.
        enabled.getInt(0) == 0
    }.getOrDefault(false)

    private const val BOOL_SIZE: Long = 4
    private const val SPI_GETCLIENTAREANIMATION = 0x1042
}
