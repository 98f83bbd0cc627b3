package app.renlevo.desktop.system

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties

/** Brings the running RenleVo's window forward through its MPRIS service on the session bus. */
object MprisRaise {

    /** The bus name the running RenleVo owns. */
    internal const val BUS_NAME = "org.mpris.MediaPlayer2.renlevo"
    internal const val OBJECT_PATH = "/org/mpris/MediaPlayer2"
    internal const val ROOT_INTERFACE = "org.mpris.MediaPlayer2"

    @DBusInterfaceName(ROOT_INTERFACE)
    internal interface MediaPlayer2 : DBusInterface {
        fun Raise()
    }

    /**
     * True when the running RenleVo said it can raise its window and was asked to. False without
     * a session bus (Windows, a bare terminal), without a RenleVo on it, or when it can't raise.
     */
    fun raiseRunningWindow(): Boolean = try {
        sessionBus().use { bus ->
            val properties = bus.getRemoteObject(BUS_NAME, OBJECT_PATH, Properties::class.java)
            val canRaise = properties.Get<Any?>(ROOT_INTERFACE, "CanRaise") == true
            if (canRaise) bus.getRemoteObject(BUS_NAME, OBJECT_PATH, MediaPlayer2::class.java).Raise()
            canRaise
        }
    } catch (e: Exception) {
        false
    }

    /** A private connection to the session bus; throws when there is none. */
    internal fun sessionBus(): DBusConnection = DBusConnectionBuilder.forSessionBus().withShared(false).build()
}
