package app.renlevo.android.model

/** How often the offline library looks for new music to download; [key] is the stored value. */
enum class OfflineLibraryFrequency(val key: String) {
    MANUAL("manual"),
    ON_OPEN("onOpen"),
    DAILY("daily"),
    WEEKLY("weekly");

    companion object {
        /** The frequency stored under [key]; [DAILY] when the key is missing or unknown. */
        fun fromKey(key: String?): OfflineLibraryFrequency = entries.firstOrNull { it.key == key } ?: DAILY
    }
}
