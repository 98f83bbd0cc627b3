package app.renlevo.android.model

/** Where the "popular" marks on an artist's songs come from; [key] is the stored value. */
enum class PopularTrackSource(val key: String) {
    LAST_FM("lastfm"),
    LISTENBRAINZ("listenbrainz"),
    OFF("off");

    companion object {
        fun defaultValue(): PopularTrackSource = LAST_FM

        /** The source stored under [key]; the default when the key is missing or unknown. */
        fun fromKey(key: String?): PopularTrackSource = entries.firstOrNull { it.key == key } ?: defaultValue()
    }
}

/** The music-data service asked first (similar artists, AutoMix seeds). Stored by name. */
enum class PreferredEnrichmentSource {
    /** Whichever answers with something. */
    BEST_AVAILABLE,
    LAST_FM,
    LISTENBRAINZ;

    companion object {
        /** The source stored under [key] (its name); [BEST_AVAILABLE] when missing or unknown. */
        fun fromKey(key: String?): PreferredEnrichmentSource = entries.firstOrNull { it.name == key } ?: BEST_AVAILABLE
    }
}
