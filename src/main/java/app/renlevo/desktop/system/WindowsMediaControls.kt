package app.renlevo.desktop.system

import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The Windows System Media Transport Controls (the media overlay, the lock screen and the media
 * keys), reached through WinRT over JNA. They belong to a hidden window of their own, whose
 * thread pumps its messages. Calls run in order on a thread of their own in the multithreaded
 * apartment and never throw; a call that fails leaves the controls as they were. Times are in
 * milliseconds; WinRT counts 100 ns ticks.
 */
class WindowsMediaControls private constructor(
    /** ISystemMediaTransportControls. */
    private val controls: Pointer,
    /** ISystemMediaTransportControls2: the timeline and seek requests; null before Windows 8.1. */
    private val controls2: Pointer?,
    /** ISystemMediaTransportControlsDisplayUpdater. */
    private val updater: Pointer,
) {
    /** What the controls' buttons and seek bar ask of the player. */
    interface Commands {
        fun play()
        fun pause()
        fun next()
        fun previous()
        fun stop()
        fun seekTo(positionMs: Long)
    }

    private val handlers = mutableListOf<EventHandler>()
    private var timeline: Pointer? = null

    private val calls = Executors.newSingleThreadExecutor { task ->
        Thread(task, "renlevo-media-controls-calls").apply { isDaemon = true }
    }.apply { execute { WinRt.combase.RoInitialize(RO_INIT_MULTITHREADED) } }

    private fun enqueue(block: () -> Unit) {
        calls.execute { runCatching(block) }
    }

    /** Turns the buttons on and sends their presses and seek requests to [commands]. */
    fun attach(commands: Commands) = enqueue {
        for (slot in listOf(SET_ENABLED, SET_PLAY_ENABLED, SET_STOP_ENABLED, SET_PAUSE_ENABLED, SET_PREVIOUS_ENABLED, SET_NEXT_ENABLED)) {
            WinRt.call(controls, slot, true)
        }
        val buttons = EventHandler(BUTTON_HANDLER_IID) { args ->
            val button = IntByReference()
            if (WinRt.call(args, SLOT_FIRST, button) >= 0) {
                when (button.value) {
                    BUTTON_PLAY -> commands.play()
                    BUTTON_PAUSE -> commands.pause()
                    BUTTON_STOP -> commands.stop()
                    BUTTON_NEXT -> commands.next()
                    BUTTON_PREVIOUS -> commands.previous()
                }
            }
        }
        if (WinRt.call(controls, ADD_BUTTON_PRESSED, buttons.pointer, LongByReference()) >= 0) handlers += buttons
        controls2?.let { c2 ->
            val seeks = EventHandler(POSITION_HANDLER_IID) { args ->
                val ticks = LongByReference()
                if (WinRt.call(args, SLOT_FIRST, ticks) >= 0) commands.seekTo(ticks.value / TICKS_PER_MS)
            }
            if (WinRt.call(c2, ADD_POSITION_CHANGE_REQUESTED, seeks.pointer, LongByReference()) >= 0) handlers += seeks
        }
    }

    fun setPlaying(playing: Boolean) = enqueue {
        WinRt.call(controls, SET_PLAYBACK_STATUS, if (playing) STATUS_PLAYING else STATUS_PAUSED)
    }

    /** Nothing is loaded: stopped, with the title, artist and cover cleared. */
    fun setStopped() = enqueue {
        WinRt.call(controls, SET_PLAYBACK_STATUS, STATUS_STOPPED)
        WinRt.call(updater, CLEAR_ALL)
        WinRt.call(updater, UPDATE)
    }

    /** Shows a new track; [artworkFile] is a local copy of its cover. */
    fun publish(
        title: String,
        artist: String?,
        album: String?,
        albumArtist: String?,
        trackNumber: Int,
        artworkFile: File?,
    ) = enqueue {
        WinRt.call(updater, SET_TYPE, TYPE_MUSIC)
        val music = WinRt.out(updater, MUSIC_PROPERTIES) ?: return@enqueue
        try {
            WinRt.setString(music, SET_TITLE, title)
            WinRt.setString(music, SET_ARTIST, artist.orEmpty())
            WinRt.setString(music, SET_ALBUM_ARTIST, albumArtist.orEmpty())
            WinRt.queryInterface(music, MUSIC_PROPERTIES2_IID)?.let { music2 ->
                WinRt.setString(music2, SET_ALBUM_TITLE, album.orEmpty())
                WinRt.call(music2, SET_TRACK_NUMBER, trackNumber.coerceAtLeast(0))
                WinRt.release(music2)
            }
        } finally {
            WinRt.release(music)
        }
        val thumbnail = artworkFile?.let { thumbnailOf(it) }
        WinRt.call(updater, SET_THUMBNAIL, thumbnail)
        thumbnail?.let { WinRt.release(it) }
        WinRt.call(updater, UPDATE)
    }

    /** Moves the seek bar: [positionMs] of [durationMs]. */
    fun setProgress(positionMs: Long, durationMs: Long) = enqueue {
        val c2 = controls2 ?: return@enqueue
        val properties = timeline ?: WinRt.activate(TIMELINE_CLASS, TIMELINE_IID)?.also { timeline = it } ?: return@enqueue
        val end = durationMs.coerceAtLeast(0L) * TICKS_PER_MS
        WinRt.call(properties, SET_START_TIME, 0L)
        WinRt.call(properties, SET_END_TIME, end)
        WinRt.call(properties, SET_MIN_SEEK_TIME, 0L)
        WinRt.call(properties, SET_MAX_SEEK_TIME, end)
        WinRt.call(properties, SET_POSITION, positionMs.coerceIn(0L, durationMs.coerceAtLeast(0L)) * TICKS_PER_MS)
        WinRt.call(c2, UPDATE_TIMELINE, properties)
    }

    /** A RandomAccessStreamReference of [file], through its `file:///` URI. */
    private fun thumbnailOf(file: File): Pointer? {
        val uriFactory = WinRt.factory(URI_CLASS, URI_FACTORY_IID) ?: return null
        val streams = WinRt.factory(STREAM_REFERENCE_CLASS, STREAM_REFERENCE_STATICS_IID) ?: return null
        val uri = WinRt.withString(file.toPath().toUri().toString()) { text -> WinRt.out(uriFactory, CREATE_URI, text) } ?: return null
        return try {
            WinRt.out(streams, CREATE_FROM_URI, uri)
        } finally {
            WinRt.release(uri)
        }
    }

    /**
     * A WinRT delegate (`TypedEventHandler<SystemMediaTransportControls, T>`) made in Java: a COM
     * object whose vtable is QueryInterface, AddRef, Release and Invoke. It lives as long as the
     * controls, so the reference count is not kept.
     */
    private class EventHandler(iid: Memory, private val onInvoke: (args: Pointer) -> Unit) {

        interface QueryInterface : StdCallLibrary.StdCallCallback {
            fun invoke(self: Pointer?, riid: Pointer?, result: Pointer?): Int
        }

        interface RefCount : StdCallLibrary.StdCallCallback {
            fun invoke(self: Pointer?): Int
        }

        interface Invoke : StdCallLibrary.StdCallCallback {
            fun invoke(self: Pointer?, sender: Pointer?, args: Pointer?): Int
        }

        private val accepted = listOf(iid, IUNKNOWN_IID, IAGILE_OBJECT_IID).map { it.getByteArray(0, 16) }

        private val queryInterface = object : QueryInterface {
            override fun invoke(self: Pointer?, riid: Pointer?, result: Pointer?): Int {
                if (result == null) return E_POINTER
                val wanted = riid?.getByteArray(0, 16)
                return if (wanted != null && accepted.any { it.contentEquals(wanted) }) {
                    result.setPointer(0, self)
                    S_OK
                } else {
                    result.setPointer(0, null)
                    E_NOINTERFACE
                }
            }
        }
        private val addRef = object : RefCount {
            override fun invoke(self: Pointer?): Int = 1
        }
        private val release = object : RefCount {
            override fun invoke(self: Pointer?): Int = 1
        }
        private val invoke = object : Invoke {
            override fun invoke(self: Pointer?, sender: Pointer?, args: Pointer?): Int {
                // An exception must not cross back into WinRT.
                if (args != null) runCatching { onInvoke(args) }
                return S_OK
            }
        }

        private val vtable = Memory(4L * Native.POINTER_SIZE).apply {
            listOf<Callback>(queryInterface, addRef, release, invoke).forEachIndexed { i, callback ->
                setPointer(i.toLong() * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(callback))
            }
        }

        /** The COM object: a pointer to the vtable. */
        val pointer: Pointer = Memory(Native.POINTER_SIZE.toLong()).apply { setPointer(0, vtable) }
    }

    /** The few WinRT and Win32 calls the controls need, by vtable slot. */
    internal object WinRt {

        @Suppress("FunctionName")
        interface Combase : StdCallLibrary {
            fun RoInitialize(initType: Int): Int
            fun RoGetActivationFactory(classId: Pointer?, iid: Pointer, factory: PointerByReference): Int
            fun RoActivateInstance(classId: Pointer?, instance: PointerByReference): Int
            fun WindowsCreateString(source: WString, length: Int, string: PointerByReference): Int
            fun WindowsDeleteString(string: Pointer?): Int
        }

        @Suppress("FunctionName")
        interface User32 : StdCallLibrary {
            fun CreateWindowExW(
                exStyle: Int, className: WString, windowName: WString, style: Int, x: Int, y: Int, width: Int,
                height: Int, parent: Pointer?, menu: Pointer?, instance: Pointer?, param: Pointer?,
            ): Pointer?
            fun GetMessageW(message: Pointer, window: Pointer?, filterMin: Int, filterMax: Int): Int
            fun TranslateMessage(message: Pointer): Boolean
            fun DispatchMessageW(message: Pointer): Pointer?
        }

        val combase: Combase by lazy { Native.load("combase", Combase::class.java) }
        val user32: User32 by lazy { Native.load("user32", User32::class.java) }

        private val factories = mutableMapOf<String, Pointer?>()

        /** Calls slot [slot] of the COM object [self]'s vtable; returns the HRESULT. */
        fun call(self: Pointer, slot: Int, vararg args: Any?): Int {
            val function = self.getPointer(0).getPointer(slot.toLong() * Native.POINTER_SIZE)
            return Function.getFunction(function, Function.ALT_CONVENTION).invokeInt(arrayOf<Any?>(self, *args))
        }

        /** Calls a getter-like slot whose last argument receives an object; null on failure. */
        fun out(self: Pointer, slot: Int, vararg args: Any?): Pointer? {
            val result = PointerByReference()
            return if (call(self, slot, *args, result) >= 0) result.value else null
        }

        fun check(hresult: Int, what: String) {
            if (hresult < 0) throw IllegalStateException("$what failed: 0x%08x".format(hresult))
        }

        fun queryInterface(self: Pointer, iid: Memory): Pointer? = out(self, 0, iid)

        fun release(self: Pointer) {
            call(self, 2)
        }

        /** Runs [block] with [text] as an HSTRING (null for the empty string), then frees it. */
        fun <T> withString(text: String, block: (Pointer?) -> T): T {
            if (text.isEmpty()) return block(null)
            val string = PointerByReference()
            check(combase.WindowsCreateString(WString(text), text.length, string), "WindowsCreateString")
            try {
                return block(string.value)
            } finally {
                combase.WindowsDeleteString(string.value)
            }
        }

        fun setString(self: Pointer, slot: Int, text: String) {
            withString(text) { call(self, slot, it) }
        }

        /** The activation factory of [runtimeClass] as [iid], fetched once. */
        @Synchronized
        fun factory(runtimeClass: String, iid: Memory): Pointer? = factories.getOrPut(runtimeClass + iid.getByteArray(0, 16).contentToString()) {
            withString(runtimeClass) { name ->
                val factory = PointerByReference()
                if (combase.RoGetActivationFactory(name, iid, factory) >= 0) factory.value else null
            }
        }

        /** A new instance of [runtimeClass] made with its default constructor, as [iid]. */
        fun activate(runtimeClass: String, iid: Memory): Pointer? {
            val instance = withString(runtimeClass) { name ->
                val out = PointerByReference()
                if (combase.RoActivateInstance(name, out) >= 0) out.value else null
            } ?: return null
            return queryInterface(instance, iid).also { release(instance) }
        }
    }

    companion object {
        /**
         * The controls, or null off Windows and where WinRT or its media controls are missing. The
         * hidden window and its message loop start here.
         */
        fun createOrNull(): WindowsMediaControls? {
            if (!Platform.isWindows()) return null
            val ready = CompletableFuture<WindowsMediaControls>()
            val thread = Thread({ runControls(ready) }, "renlevo-media-controls")
            thread.isDaemon = true
            thread.start()
            return runCatching { ready.get(5, TimeUnit.SECONDS) }.getOrNull()
        }

        /** Sets the controls up for a hidden window of this thread, then pumps its messages. */
        private fun runControls(ready: CompletableFuture<WindowsMediaControls>) {
            try {
                // Multithreaded, so the controls may be called from any thread.
                WinRt.combase.RoInitialize(RO_INIT_MULTITHREADED)
                // Not titled "RenleVo": the second start looks for the main window by that title.
                val window = WinRt.user32.CreateWindowExW(
                    0, WString("STATIC"), WString("RenleVo media controls"), 0, 0, 0, 0, 0, null, null, null, null,
                ) ?: error("no window for the media controls")
                val interop = WinRt.factory(CONTROLS_CLASS, INTEROP_IID) ?: error("no SystemMediaTransportControls")
                val controls = WinRt.out(interop, GET_FOR_WINDOW, window, CONTROLS_IID) ?: error("GetForWindow failed")
                val controls2 = WinRt.queryInterface(controls, CONTROLS2_IID)
                val updater = WinRt.out(controls, DISPLAY_UPDATER) ?: error("no display updater")
                ready.complete(WindowsMediaControls(controls, controls2, updater))
            } catch (e: Throwable) {
                ready.completeExceptionally(e)
                return
            }
            val message = Memory(64)
            while (WinRt.user32.GetMessageW(message, null, 0, 0) > 0) {
                WinRt.user32.TranslateMessage(message)
                WinRt.user32.DispatchMessageW(message)
            }
        }

        /**
         * The IID WinRT gives the parameterized interface [signature]: a name-based (version 5)
         * UUID, SHA-1 over the WinRT namespace id and the signature's UTF-8 bytes.
         */
        internal fun parameterizedIid(signature: String): String {
            val namespace = byteArrayOf(
                0x11, 0xf4.toByte(), 0x7a, 0xd5.toByte(), 0x7b, 0x73, 0x42, 0xc0.toByte(),
                0xab.toByte(), 0xae.toByte(), 0x87.toByte(), 0x8b.toByte(), 0x1e, 0x16, 0xad.toByte(), 0xee.toByte(),
            )
            val hash = MessageDigest.getInstance("SHA-1").digest(namespace + signature.toByteArray(Charsets.UTF_8))
            hash[6] = ((hash[6].toInt() and 0x0f) or 0x50).toByte()
            hash[8] = ((hash[8].toInt() and 0x3f) or 0x80).toByte()
            val hex = hash.take(16).joinToString("") { "%02x".format(it) }
            return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
        }

        /** A GUID as laid out in memory: three little-endian fields, then eight bytes. */
        internal fun guid(text: String): Memory {
            val hex = text.replace("-", "")
            return Memory(16).apply {
                setInt(0, hex.substring(0, 8).toLong(16).toInt())
                setShort(4, hex.substring(8, 12).toInt(16).toShort())
                setShort(6, hex.substring(12, 16).toInt(16).toShort())
                for (i in 0 until 8) setByte(8L + i, hex.substring(16 + 2 * i, 18 + 2 * i).toInt(16).toByte())
            }
        }

        private const val RO_INIT_MULTITHREADED = 1
        private const val S_OK = 0
        private const val E_NOINTERFACE = 0x80004002.toInt()
        private const val E_POINTER = 0x80004003.toInt()
        private const val TICKS_PER_MS = 10_000L

        private const val CONTROLS_CLASS = "Windows.Media.SystemMediaTransportControls"
        private const val TIMELINE_CLASS = "Windows.Media.SystemMediaTransportControlsTimelineProperties"
        private const val URI_CLASS = "Windows.Foundation.Uri"
        private const val STREAM_REFERENCE_CLASS = "Windows.Storage.Streams.RandomAccessStreamReference"

        private const val CONTROLS_ID = "99fa3ff4-1742-42a6-902e-087d41f965ec"
        private val IUNKNOWN_IID = guid("00000000-0000-0000-c000-000000000046")
        private val IAGILE_OBJECT_IID = guid("94ea2b94-e9cc-49e0-c0ff-ee64ca8f5b90")
        private val INTEROP_IID = guid("ddb0472d-c911-4a1f-86d9-dc3d71a95f5a")
        private val CONTROLS_IID = guid(CONTROLS_ID)
        private val CONTROLS2_IID = guid("ea98d2f6-7f3c-4af2-a586-72889808efb1")
        private val MUSIC_PROPERTIES2_IID = guid("00368462-97d3-44b9-b00f-008afcefaf18")
        private val TIMELINE_IID = guid("5125316a-c3a2-475b-8507-93534dc88f15")
        private val URI_FACTORY_IID = guid("44a9796f-723e-4fdf-a218-033e75b0c084")
        private val STREAM_REFERENCE_STATICS_IID = guid("857309dc-3fbf-4e7d-986f-ef3b1a07a964")

        /** TypedEventHandler<SystemMediaTransportControls, T> for the button and seek events. */
        private const val TYPED_EVENT_HANDLER = "{9de1c534-6ae1-11e0-84e1-18a905bcc53f}"
        private fun handlerIid(argsClass: String, argsDefaultInterface: String) = guid(
            parameterizedIid(
                "pinterface($TYPED_EVENT_HANDLER;rc($CONTROLS_CLASS;{$CONTROLS_ID});rc($argsClass;{$argsDefaultInterface}))",
            ),
        )
        private val BUTTON_HANDLER_IID = handlerIid(
            "Windows.Media.SystemMediaTransportControlsButtonPressedEventArgs", "b7f47116-a56f-4dc8-9e11-92031f4a87c2",
        )
        private val POSITION_HANDLER_IID = handlerIid(
            "Windows.Media.PlaybackPositionChangeRequestedEventArgs", "b4493f88-eb28-4961-9c14-335e44f3e125",
        )

        // Vtable slots: 0-2 IUnknown, 3-5 IInspectable, the interface's own members from 6.
        private const val SLOT_FIRST = 6
        private const val GET_FOR_WINDOW = 6

        // ISystemMediaTransportControls
        private const val SET_PLAYBACK_STATUS = 7
        private const val DISPLAY_UPDATER = 8
        private const val SET_ENABLED = 11
        private const val SET_PLAY_ENABLED = 13
        private const val SET_STOP_ENABLED = 15
        private const val SET_PAUSE_ENABLED = 17
        private const val SET_PREVIOUS_ENABLED = 25
        private const val SET_NEXT_ENABLED = 27
        private const val ADD_BUTTON_PRESSED = 32

        // ISystemMediaTransportControls2
        private const val UPDATE_TIMELINE = 12
        private const val ADD_POSITION_CHANGE_REQUESTED = 13

        // ISystemMediaTransportControlsDisplayUpdater
        private const val SET_TYPE = 7
        private const val SET_THUMBNAIL = 11
        private const val MUSIC_PROPERTIES = 12
        private const val CLEAR_ALL = 16
        private const val UPDATE = 17

        // IMusicDisplayProperties and IMusicDisplayProperties2
        private const val SET_TITLE = 7
        private const val SET_ALBUM_ARTIST = 9
        private const val SET_ARTIST = 11
        private const val SET_ALBUM_TITLE = 7
        private const val SET_TRACK_NUMBER = 9

        // ISystemMediaTransportControlsTimelineProperties
        private const val SET_START_TIME = 7
        private const val SET_END_TIME = 9
        private const val SET_MIN_SEEK_TIME = 11
        private const val SET_MAX_SEEK_TIME = 13
        private const val SET_POSITION = 15

        // IUriRuntimeClassFactory.CreateUri, IRandomAccessStreamReferenceStatics.CreateFromUri
        private const val CREATE_URI = 6
        private const val CREATE_FROM_URI = 7

        private const val STATUS_STOPPED = 2
        private const val STATUS_PLAYING = 3
        private const val STATUS_PAUSED = 4
        private const val TYPE_MUSIC = 1
        private const val BUTTON_PLAY = 0
        private const val BUTTON_PAUSE = 1
        private const val BUTTON_STOP = 2
        private const val BUTTON_NEXT = 6
        private const val BUTTON_PREVIOUS = 7
    }
}
