package app.renlevo.android.api.cast

/** The name a speaker is shown by. */
object CastDeviceNames {
    /** The nickname of the saved speaker with [udn] when it has one, else the device's own [name]. */
    fun displayName(udn: String, name: String, savedSpeakers: List<SavedSpeaker>): String =
        savedSpeakers.firstOrNull { it.udn == udn }?.nickname?.takeIf { it.isNotBlank() } ?: name
}
