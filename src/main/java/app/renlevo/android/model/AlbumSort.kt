package app.renlevo.android.model

/** The orders the Albums grid offers, each served by one of the server's album lists. */
enum class AlbumSort(val label: String, val category: AlbumCategory) {
    NAME("Name", AlbumCategory.ALPHABETICAL_BY_NAME),
    ARTIST("Artist", AlbumCategory.ALPHABETICAL_BY_ARTIST),
    RECENTLY_ADDED("Recently Added", AlbumCategory.NEWEST),
    RECENTLY_PLAYED("Recently Played", AlbumCategory.RECENT),
    MOST_PLAYED("Most Played", AlbumCategory.FREQUENT),
    RELEASE_DATE("Release Date", AlbumCategory.BY_RELEASE_DATE),
    FAVORITES("Favorites", AlbumCategory.STARRED),
    RANDOM("Random", AlbumCategory.RANDOM),
}
