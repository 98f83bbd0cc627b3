package app.renlevo.desktop.system

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.errors.UnknownInterface
import org.freedesktop.dbus.errors.UnknownProperty
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/**
 * RenleVo as an MPRIS player on the session bus (`org.mpris.MediaPlayer2.renlevo`): desktops show
 * what plays and send the media keys, the second start raises the window through it, and
 * `--current-track` reads it.
 */
object Mpris {

    internal const val PLAYER_INTERFACE = "org.mpris.MediaPlayer2.Player"
    private const val NO_TRACK = "/org/mpris/MediaPlayer2/TrackList/NoTrack"
    private const val TRACK_PATH = "/app/renlevo/track/"

    /** True once the player is on the session bus; the window then closes to the tray. */
    @Volatile
    var exported: Boolean = false
        private set

    /**
     * Exports the player with [initialState] and hands what clients ask to [commands]. Null
     * without a session bus (Windows, a bare terminal) or when another player holds the name.
     */
    fun start(commands: MprisCommands, initialState: MprisPlayerState = MprisPlayerState()): MprisService? {
        val bus = try {
            MprisRaise.sessionBus()
        } catch (e: Exception) {
            return null
        }
        return try {
            val player = ExportedPlayer(commands, initialState)
            bus.exportObject(MprisRaise.OBJECT_PATH, player)
            bus.requestBusName(MprisRaise.BUS_NAME)
            exported = true
            MprisService(bus, player)
        } catch (e: Exception) {
            System.err.println("[RenleVo] MPRIS is off: ${e.message}")
            runCatching { bus.close() }
            null
        }
    }

    /**
     * The `mpris:trackid` of the item [id]: an object path under `/app/renlevo/track/`, each byte
     * outside `A-Z a-z 0-9` written as `_` and two hex digits.
     */
    fun trackPath(id: String?): String {
        if (id == null) return NO_TRACK
        val escaped = id.toByteArray(Charsets.UTF_8).joinToString("") { byte ->
            val c = byte.toInt().toChar()
            if (byte >= 0 && c.isLetterOrDigit()) c.toString() else "_%02x".format(byte.toInt() and 0xff)
        }
        return TRACK_PATH + escaped.ifEmpty { "_" }
    }

    /** The root interface: raising the window and quitting. */
    @DBusInterfaceName(MprisRaise.ROOT_INTERFACE)
    internal interface MediaPlayer2 : DBusInterface {
        fun Raise()
        fun Quit()
    }

    /** The player interface: the transport and the `Seeked` signal. */
    @DBusInterfaceName(PLAYER_INTERFACE)
    internal interface Player : DBusInterface {
        fun Next()
        fun Previous()
        fun Pause()
        fun PlayPause()
        fun Stop()
        fun Play()

        /** Moves by [offset] microseconds. */
        fun Seek(offset: Long)

        /** Moves to [position] microseconds in [trackId], if it is still the current track. */
        fun SetPosition(trackId: DBusPath, position: Long)
        fun OpenUri(uri: String)

        /** The position jumped to [position] microseconds. */
        class Seeked(path: String, val position: Long) : DBusSignal(path, position)
    }

    /** The object at `/org/mpris/MediaPlayer2`; [state] is what its properties answer. */
    internal class ExportedPlayer(
        private val commands: MprisCommands,
        @Volatile var state: MprisPlayerState,
    ) : MediaPlayer2, Player, Properties {

        override fun getObjectPath(): String = MprisRaise.OBJECT_PATH

        override fun Raise() = commands.onRaise()
        override fun Quit() = commands.onQuit()
        override fun Next() = commands.onNext()
        override fun Previous() = commands.onPrevious()
        override fun Pause() = commands.onPause()
        override fun PlayPause() = commands.onPlayPause()
        override fun Stop() = commands.onStop()
        override fun Play() = commands.onPlay()
        override fun Seek(offset: Long) = commands.onSeek(offset / 1000)
        override fun SetPosition(trackId: DBusPath, position: Long) = commands.onSetPosition(trackId.path, position / 1000)
        override fun OpenUri(uri: String) = commands.onOpenUri(uri)

        @Suppress("UNCHECKED_CAST")
        override fun <A : Any?> Get(interfaceName: String, propertyName: String): A =
            (all(interfaceName)[propertyName] ?: throw UnknownProperty("No property $propertyName on $interfaceName")) as A

        override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) {
            val raw = if (value is Variant<*>) value.value else value
            if (interfaceName != PLAYER_INTERFACE) return
            when (propertyName) {
                "Volume" -> (raw as? Number)?.let { commands.onSetVolume(it.toDouble()) }
                "Shuffle" -> (raw as? Boolean)?.let { commands.onSetShuffle(it) }
                "LoopStatus" -> MprisLoopMode.fromDbus(raw as? String)?.let { commands.onSetLoop(it) }
            }
        }

        override fun GetAll(interfaceName: String): Map<String, Variant<*>> = all(interfaceName)

        private fun all(interfaceName: String): Map<String, Variant<*>> = when (interfaceName) {
            MprisRaise.ROOT_INTERFACE -> rootProperties
            PLAYER_INTERFACE -> playerProperties(state)
            else -> throw UnknownInterface("No interface $interfaceName")
        }
    }

    private val rootProperties: Map<String, Variant<*>> = mapOf(
        "CanQuit" to Variant(true),
        "CanRaise" to Variant(true),
        "CanSetFullscreen" to Variant(false),
        "Fullscreen" to Variant(false),
        "HasTrackList" to Variant(false),
        "Identity" to Variant("RenleVo"),
        "DesktopEntry" to Variant("renlevo"),
        "SupportedUriSchemes" to Variant(emptyList<String>(), "as"),
        "SupportedMimeTypes" to Variant(emptyList<String>(), "as"),
    )

    /** The player's properties for [state]; `Position` in microseconds, as MPRIS counts. */
    internal fun playerProperties(state: MprisPlayerState): Map<String, Variant<*>> = mapOf(
        "PlaybackStatus" to Variant(state.status.dbusName),
        "LoopStatus" to Variant(state.loopMode.dbusName),
        "Rate" to Variant(1.0),
        "MinimumRate" to Variant(1.0),
        "MaximumRate" to Variant(1.0),
        "Shuffle" to Variant(state.shuffle),
        "Volume" to Variant(state.volume),
        "Metadata" to Variant(metadata(state), "a{sv}"),
        "Position" to Variant(state.positionMs * 1000),
        "CanGoNext" to Variant(state.canGoNext),
        "CanGoPrevious" to Variant(state.canGoPrevious),
        "CanPlay" to Variant(state.canPlay),
        "CanPause" to Variant(state.canPause),
        "CanSeek" to Variant(state.canSeek),
        "CanControl" to Variant(true),
    )

    private fun metadata(state: MprisPlayerState): Map<String, Variant<*>> = buildMap {
        put("mpris:trackid", Variant(DBusPath(trackPath(state.trackId))))
        if (state.trackId == null) return@buildMap
        state.title?.let { put("xesam:title", Variant(it)) }
        if (state.artists.isNotEmpty()) put("xesam:artist", Variant(state.artists, "as"))
        state.album?.let { put("xesam:album", Variant(it)) }
        state.albumArtist?.let { put("xesam:albumArtist", Variant(listOf(it), "as")) }
        state.trackNumber?.let { put("xesam:trackNumber", Variant(it)) }
        if (state.lengthMs > 0L) put("mpris:length", Variant(state.lengthMs * 1000))
        state.artUrl?.let { put("mpris:artUrl", Variant(it)) }
    }
}

/** The exported player: [update] publishes each new state, [notifySeeked] a jump in position. */
class MprisService internal constructor(
    private val bus: DBusConnection,
    private val player: Mpris.ExportedPlayer,
) {
    /**
     * Makes [state] what the properties answer and sends `PropertiesChanged` with the ones that
     * changed. `Position` is never in it: clients read it, and learn of jumps from `Seeked`.
     */
    fun update(state: MprisPlayerState) {
        val before = Mpris.playerProperties(player.state)
        player.state = state
        val changed = Mpris.playerProperties(state).filter { (name, value) -> name != "Position" && before[name] != value }
        if (changed.isEmpty()) return
        runCatching {
            bus.sendMessage(Properties.PropertiesChanged(MprisRaise.OBJECT_PATH, Mpris.PLAYER_INTERFACE, changed, emptyList()))
        }
    }

    /** Sends `Seeked` with the new position. */
    fun notifySeeked(positionMs: Long) {
        runCatching { bus.sendMessage(Mpris.Player.Seeked(MprisRaise.OBJECT_PATH, positionMs * 1000)) }
    }
}
