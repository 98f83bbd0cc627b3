package app.renlevo.android.model

/**
 * The songs the Songs screen lists: every song of the library in the server's order, the
 * favourites, the most played or the newest first. [key] is kept in the settings (`songsSort`).
 */
enum class TrackCollection(val key: String, private val label: String) {
    ALL("all", "All Songs"),
    FAVORITES("favorites", "Favorites"),
    MOST_PLAYED("mostPlayed", "Most Played"),
    RECENTLY_ADDED("recentlyAdded", "Recently Added");

    fun displayLabel(): String = label

    /**
     * [tracks] as this collection shows them: the starred songs, the songs played at least once
     * with the most played first, or the newest first (songs without an added date last). The
     * order among equals is kept.
     */
    fun select(tracks: List<Track>): List<Track> = when (this) {
        ALL -> tracks
        FAVORITES -> tracks.filter { it.isStarred }
        MOST_PLAYED -> tracks.filter { (it.playCount ?: 0) > 0 }.sortedByDescending { it.playCount ?: 0 }
        // ISO-8601 dates of one server sort as text.
        RECENTLY_ADDED -> tracks.sortedWith(compareByDescending<Track, String?>(nullsFirst()) { it.created })
    }

    companion object {
        fun options(): List<TrackCollection> = entries

        /** The collection kept under [key]; All Songs for none or an unknown one. */
        fun fromKey(key: String?): TrackCollection = entries.firstOrNull { it.key == key } ?: ALL
    }
}

object TrackCollectionRules {
    /** Whether [collection] leaves out or reorders songs, so a list has to go through its select. */
    fun isFiltered(collection: TrackCollection): Boolean = collection != TrackCollection.ALL
}
