package app.renlevo.desktop.system

/**
 * What the desktop's media controls ask of the player over MPRIS. Positions and offsets are in
 * milliseconds, the volume runs from 0.0 to 1.0.
 */
interface MprisCommands {
    fun onPlay()
    fun onPause()
    fun onPlayPause()
    fun onStop()
    fun onNext()
    fun onPrevious()

    /** Moves the position by [offsetMs], backwards when negative. */
    fun onSeek(offsetMs: Long)

    /** Moves to [positionMs] in the track MPRIS calls [trackId] (its object path). */
    fun onSetPosition(trackId: String, positionMs: Long)
    fun onSetVolume(volume: Double)
    fun onSetLoop(mode: MprisLoopMode)
    fun onSetShuffle(shuffle: Boolean)
    fun onQuit()
    fun onRaise()
    fun onOpenUri(uri: String)
}

/** The MPRIS `LoopStatus`: [dbusName] is its value on the bus. */
enum class MprisLoopMode(val dbusName: String) {
    NONE("None"),
    TRACK("Track"),
    PLAYLIST("Playlist");

    companion object {
        /** The mode a client asked for; null for a value MPRIS does not define. */
        fun fromDbus(name: String?): MprisLoopMode? = entries.firstOrNull { it.dbusName == name }
    }
}
