package app.renlevo.desktop.system

/**
 * What MPRIS reports of the player: the `org.mpris.MediaPlayer2.Player` properties. The default
 * is a stopped player with nothing loaded. Times are in milliseconds; [trackId] is the player's
 * own id of the item, which [Mpris.trackPath] turns into the `mpris:trackid` object path.
 */
data class MprisPlayerState(
    val status: Status = Status.STOPPED,
    val loopMode: MprisLoopMode = MprisLoopMode.NONE,
    val shuffle: Boolean = false,
    val volume: Double = 1.0,
    val trackId: String? = null,
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val albumArtist: String? = null,
    val trackNumber: Int? = null,
    val lengthMs: Long = 0L,
    /** A `file://` URI of the cover. */
    val artUrl: String? = null,
    val positionMs: Long = 0L,
    val canGoNext: Boolean = false,
    val canGoPrevious: Boolean = false,
    val canPlay: Boolean = false,
    val canPause: Boolean = false,
    val canSeek: Boolean = false,
) {
    /** The MPRIS `PlaybackStatus`: [dbusName] is its value on the bus. */
    enum class Status(val dbusName: String) {
        PLAYING("Playing"),
        PAUSED("Paused"),
        STOPPED("Stopped"),
    }
}
