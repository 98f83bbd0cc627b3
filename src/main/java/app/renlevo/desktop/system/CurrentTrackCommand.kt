package app.renlevo.desktop.system

import app.renlevo.android.model.TrackInfo
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/** `--current-track`: asks the running RenleVo over MPRIS what it is playing. */
object CurrentTrackCommand {

    private const val PLAYER_INTERFACE = "org.mpris.MediaPlayer2.Player"

    /** Prints the answer and returns its status code as the exit code. */
    fun run(): Int {
        val info = currentTrack()
        println(info.describe())
        return info.status.code
    }

    private fun currentTrack(): TrackInfo {
        val bus: DBusConnection = try {
            MprisRaise.sessionBus()
        } catch (e: Exception) {
            return unavailable("No D-Bus session bus, so the running RenleVo can't be asked.")
        }
        return bus.use {
            try {
                val player = it.getRemoteObject(MprisRaise.BUS_NAME, MprisRaise.OBJECT_PATH, Properties::class.java)
                val status = player.Get<Any?>(PLAYER_INTERFACE, "PlaybackStatus")
                val metadata = unwrap(player.Get<Any?>(PLAYER_INTERFACE, "Metadata")) as? Map<*, *>
                fromMpris(unwrap(status) as? String, metadata.orEmpty())
            } catch (e: Exception) {
                unavailable("RenleVo is not running.")
            }
        }
    }

    /**
     * The MPRIS `PlaybackStatus` ("Playing", "Paused", "Stopped") and `Metadata` as a track. An
     * unknown status counts as stopped.
     */
    internal fun fromMpris(status: String?, metadata: Map<*, *>): TrackInfo {
        val state = when (status) {
            "Playing" -> TrackInfo.Status.PLAYING
            "Paused" -> TrackInfo.Status.PAUSED
            else -> TrackInfo.Status.STOPPED
        }
        fun text(key: String): String? = when (val value = unwrap(metadata[key])) {
            is String -> value
            // xesam:artist is a list of names.
            is Collection<*> -> value.filterIsInstance<String>().joinToString(", ")
            is Array<*> -> value.filterIsInstance<String>().joinToString(", ")
            else -> null
        }?.takeIf { it.isNotBlank() }
        return TrackInfo(state, title = text("xesam:title"), artist = text("xesam:artist"), album = text("xesam:album"))
    }

    private fun unwrap(value: Any?): Any? = if (value is Variant<*>) value.value else value

    private fun unavailable(message: String) = TrackInfo(TrackInfo.Status.UNAVAILABLE, message = message)
}
