package app.renlevo.desktop.upnp

/**
 * The cast button's label on the radio screen. Speakers play songs from the library, not radio, so
 * while a station is playing the label says the station stays on this computer.
 */
object StationNameResolver {
    /** Whether a radio station is playing; set from the player's station stream. */
    @Volatile
    private var stationPlaying = false

    fun setFlag(value: Boolean) {
        stationPlaying = value
    }

    /** The label for casting to [deviceName]. */
    fun resolve(deviceName: String): String =
        if (stationPlaying) "Radio plays on this computer, not on $deviceName" else "Playing on $deviceName"
}
