package app.renlevo.desktop.system

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.NativeLongByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.Window

/**
 * Blur behind the transparent window on X11: the `_KDE_NET_WM_BLUR_BEHIND_REGION` property, which
 * KWin (and compositors that follow it) read. A region of one zero blurs the whole window. Does
 * nothing off X11 or where the window has no X id yet.
 */
object X11Blur {

    private const val PROPERTY = "_KDE_NET_WM_BLUR_BEHIND_REGION"
    private const val XA_CARDINAL = 6L
    private const val PROP_MODE_REPLACE = 0

    @Suppress("FunctionName")
    internal interface Xlib : Library {
        fun XOpenDisplay(name: String?): Pointer?
        fun XCloseDisplay(display: Pointer): Int
        fun XInternAtom(display: Pointer, name: String, onlyIfExists: Boolean): NativeLong
        fun XChangeProperty(
            display: Pointer, window: NativeLong, property: NativeLong, type: NativeLong,
            format: Int, mode: Int, data: Pointer, elements: Int,
        ): Int
        fun XDeleteProperty(display: Pointer, window: NativeLong, property: NativeLong): Int
        fun XQueryTree(
            display: Pointer, window: NativeLong, root: NativeLongByReference, parent: NativeLongByReference,
            children: PointerByReference, count: IntByReference,
        ): Int
        fun XGetWindowProperty(
            display: Pointer, window: NativeLong, property: NativeLong, offset: NativeLong, length: NativeLong,
            delete: Boolean, type: NativeLong, actualType: NativeLongByReference, actualFormat: IntByReference,
            items: NativeLongByReference, bytesAfter: NativeLongByReference, data: PointerByReference,
        ): Int
        fun XFree(data: Pointer): Int
        fun XFlush(display: Pointer): Int
    }

    private val xlib: Xlib? by lazy {
        if (!Platform.isX11()) null else runCatching { Native.load("X11", Xlib::class.java) }.getOrNull()
    }

    fun enable(window: Window) = withClientWindow(window) { x, display, id ->
        val property = x.XInternAtom(display, PROPERTY, false)
        // Format 32 data is an array of C longs.
        val region = Memory(NativeLong.SIZE.toLong()).apply { setNativeLong(0, NativeLong(0)) }
        x.XChangeProperty(display, id, property, NativeLong(XA_CARDINAL), 32, PROP_MODE_REPLACE, region, 1)
    }

    fun disable(window: Window) = withClientWindow(window) { x, display, id ->
        x.XDeleteProperty(display, id, x.XInternAtom(display, PROPERTY, false))
    }

    private fun withClientWindow(window: Window, action: (Xlib, Pointer, NativeLong) -> Unit) {
        val x = xlib ?: return
        val id = runCatching { Native.getWindowID(window) }.getOrNull()?.takeIf { it != 0L } ?: return
        val display = x.XOpenDisplay(null) ?: return
        try {
            action(x, display, clientWindow(x, display, NativeLong(id)))
            x.XFlush(display)
        } finally {
            x.XCloseDisplay(display)
        }
    }

    /**
     * The top-level window of [id], the one compositors read properties of: the first one up the
     * tree that the window manager marked with `WM_STATE`, or, without a window manager, the one
     * right below the root. AWT hands out inner windows too, and they carry `WM_CLASS` as well.
     */
    private fun clientWindow(x: Xlib, display: Pointer, id: NativeLong): NativeLong {
        val wmState = x.XInternAtom(display, "WM_STATE", false)
        var current = id
        while (true) {
            if (hasProperty(x, display, current, wmState)) return current
            val root = NativeLongByReference()
            val parent = NativeLongByReference()
            val children = PointerByReference()
            if (x.XQueryTree(display, current, root, parent, children, IntByReference()) == 0) return id
            children.value?.let { x.XFree(it) }
            if (parent.value.toLong() == 0L || parent.value == root.value) return current
            current = parent.value
        }
    }

    private fun hasProperty(x: Xlib, display: Pointer, window: NativeLong, property: NativeLong): Boolean {
        val type = NativeLongByReference()
        val data = PointerByReference()
        x.XGetWindowProperty(
            display, window, property, NativeLong(0), NativeLong(0), false, NativeLong(0),
            type, IntByReference(), NativeLongByReference(), NativeLongByReference(), data,
        )
        data.value?.let { x.XFree(it) }
        return type.value.toLong() != 0L
    }
}
