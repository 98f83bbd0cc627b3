package app.renlevo.android.api.cast

/** A speaker in the picker's Rename and Forget menu: a found device or a saved one that was not found. */
data class CastDevice2(
    val udn: String,
    /** The name the device gives itself. */
    val name: String,
    /** The URL of its device description. */
    val location: String,
) {
    companion object {
        fun fromDevice(device: CastDevice): CastDevice2 = CastDevice2(device.udn, device.name, device.id)

        fun fromSaved(speaker: SavedSpeaker): CastDevice2 = CastDevice2(speaker.udn, speaker.name, speaker.location)

        /** The saved speakers a search did not find, in their saved order, to list beside the found devices. */
        fun mergeSpeakers(saved: List<SavedSpeaker>, devices: List<CastDevice>): List<SavedSpeaker> =
            saved.filter { speaker -> devices.none { it.udn == speaker.udn } }
    }
}
