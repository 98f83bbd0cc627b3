package app.renlevo.android.model

/** How album titles are shown on tiles: concise drops the version text, extended keeps it. */
enum class AlbumTitleDisplay {
    CONCISE,
    EXTENDED;

    /** True when tiles carry the version as a line of its own under the title. */
    fun showsVersion(): Boolean = this == EXTENDED
}

/**
 * How an album's version ("Deluxe Edition", "2011 Remaster") is shown next to its title;
 * [key] is the stored value.
 */
enum class AlbumVersionDisplay(val key: String) {
    /** After the title, smaller and dimmed. */
    SUBTLE("subtle"),

    /** After the title, in the title's own style. */
    FULL("full"),

    /** Not shown. */
    HIDDEN("hidden");

    companion object {
        /** The display stored under [key]; [SUBTLE] when the key is unknown. */
        fun fromKey(key: String?): AlbumVersionDisplay = entries.firstOrNull { it.key == key } ?: SUBTLE
    }
}
