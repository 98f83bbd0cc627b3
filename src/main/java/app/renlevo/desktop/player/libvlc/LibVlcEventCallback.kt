package app.renlevo.desktop.player.libvlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * A libVLC event callback (`libvlc_callback_t`). [event] points at the `libvlc_event_t`: its type
 * is the int at offset 0, the event data starts after the sender pointer. Called on libVLC's own
 * thread; the object must stay referenced while it is attached.
 */
interface LibVlcEventCallback : Callback {
    fun callback(event: Pointer, userData: Pointer?)
}
