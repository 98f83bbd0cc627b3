/*
 * Turns blur behind a window on or off on Windows through JNA. Both enable and disable go to
 * apply, which first tries the window's accent policy and falls back to DWM blur-behind when that
 * does not succeed. Each library loads once on first use, and every native step is wrapped so a
 * failure ends quietly.
 */
package app.renlevo.desktop.system

import com.sun.jna.IntegerType
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.awt.Window

/**
 * Blur behind the transparent window on Windows: the window's accent policy (Windows 10 and
 * later), or DWM blur-behind where that call is missing. Does nothing off Windows.
 */
object WindowsBlur {

    private const val WCA_ACCENT_POLICY = 19
    private const val ACCENT_DISABLED = 0
    private const val ACCENT_ENABLE_BLURBEHIND = 3
    private const val DWM_BB_ENABLE = 1

    /**
     * JNA lays the fields out in this listed order, which must match the native struct.
     */
    @Structure.FieldOrder("AccentState", "AccentFlags", "GradientColor", "AnimationId")
    class AccentPolicy : Structure() {
        @JvmField var AccentState: Int = 0
        @JvmField var AccentFlags: Int = 0
        @JvmField var GradientColor: Int = 0
        @JvmField var AnimationId: Int = 0
    }

    @Structure.FieldOrder("Attribute", "Data", "SizeOfData")
    class CompositionAttributeData : Structure() {
        @JvmField var Attribute: Int = 0
        @JvmField var Data: Pointer? = null
        /**
         * SizeT makes this field as wide as a pointer, so the struct fits both 32- and 64-bit
         * processes.
         */
        @JvmField var SizeOfData: SizeT = SizeT()
    }

    /** A `SIZE_T`: as wide as a pointer. */
    class SizeT(value: Long = 0) : IntegerType(Native.SIZE_T_SIZE, value, true) {
        /**
         * These narrow by truncating the long value.
         */
        override fun toByte(): Byte = toLong().toByte()
        override fun toShort(): Short = toLong().toShort()
    }

    @Structure.FieldOrder("dwFlags", "fEnable", "hRgnBlur", "fTransitionOnMaximized")
    class BlurBehind : Structure() {
        @JvmField var dwFlags: Int = 0
        @JvmField var fEnable: Int = 0
        @JvmField var hRgnBlur: Pointer? = null
        @JvmField var fTransitionOnMaximized: Int = 0
    }

    @Suppress("FunctionName")
    internal interface User32 : Library {
        fun SetWindowCompositionAttribute(hwnd: Pointer, data: CompositionAttributeData): Boolean
    }

    @Suppress("FunctionName")
    internal interface Dwmapi : Library {
        fun DwmEnableBlurBehindWindow(hwnd: Pointer, blurBehind: BlurBehind): Int
    }

    /**
     * This is null off Windows or when loading throws, so the safe calls below skip a missing
     * library.
     */
    private val user32: User32? by lazy { load("user32", User32::class.java) }
    private val dwmapi: Dwmapi? by lazy { load("dwmapi", Dwmapi::class.java) }

    private fun <T : Library> load(name: String, type: Class<T>): T? =
        if (!Platform.isWindows()) null else runCatching { Native.load(name, type) }.getOrNull()

    fun enable(window: Window) = apply(window, true)

    fun disable(window: Window) = apply(window, false)

    private fun apply(window: Window, on: Boolean) {
        if (!Platform.isWindows()) return
        val hwnd = runCatching { Native.getWindowPointer(window) }.getOrNull() ?: return
        val accent = AccentPolicy().apply {
            AccentState = if (on) ACCENT_ENABLE_BLURBEHIND else ACCENT_DISABLED
            // write() copies the fields into native memory, which accent.pointer refers to;
            // without it the native side would not see AccentState.
            write()
        }
        val data = CompositionAttributeData().apply {
            Attribute = WCA_ACCENT_POLICY
            Data = accent.pointer
            SizeOfData = SizeT(accent.size().toLong())
        }
        // The accent call is undocumented and missing before Windows 10: an error from the
        // lookup sends the window to DWM blur-behind instead.
        val accentApplied = runCatching { user32?.SetWindowCompositionAttribute(hwnd, data) == true }.getOrDefault(false)
        // Only a true result stops here; a false result, a missing library or a thrown error falls
        // through to DWM.
        if (accentApplied) return
        val blur = BlurBehind().apply {
            dwFlags = DWM_BB_ENABLE
            // dwFlags marks fEnable as the field to apply, and fEnable is a BOOL of 1 or 0.
            fEnable = if (on) 1 else 0
        }
        // The returned HRESULT is not checked, and any exception is swallowed.
        runCatching { dwmapi?.DwmEnableBlurBehindWindow(hwnd, blur) }
    }
}
