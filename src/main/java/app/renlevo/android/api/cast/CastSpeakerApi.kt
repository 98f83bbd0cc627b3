package app.renlevo.android.api.cast

/** Labels for the speaker being played on. */
object CastSpeakerApi {
    /**
     * The name to show for the device [deviceId] (its UDN) called [deviceName]: the nickname it is
     * saved under in [speakers], else its own name; null when neither has any text.
     */
    fun formatSpeakers(deviceId: String, deviceName: String, speakers: List<SavedSpeaker>): String? =
        CastDeviceNames.displayName(deviceId, deviceName, speakers).takeIf { it.isNotBlank() }
}
