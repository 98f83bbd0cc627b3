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
    RANDOM("Random", AlbumCategory.RANDOM);

    /**
     * [albums] in this order, as the server's list would give them: the played ones only, newest
     * play or most plays first; the starred ones only; the newest release first. Ties and unknown
     * names fall back to the name.
     */
    fun sorted(albums: List<Album>): List<Album> {
        val byName = Comparator<Album> { a, b -> NameCollation.compare(a.sortKey, b.sortKey) }
        return when (this) {
            NAME -> albums.sortedWith(byName)
            ARTIST -> albums.sortedWith(Comparator<Album> { a, b -> NameCollation.compare(a.artist, b.artist) }.then(byName))
            RECENTLY_ADDED -> albums.sortedWith(compareByDescending<Album, String?>(nullsFirst()) { it.created }.then(byName))
            RECENTLY_PLAYED -> albums.filter { it.played != null }.sortedWith(compareByDescending<Album> { it.played }.then(byName))
            MOST_PLAYED -> albums.filter { (it.playCount ?: 0) > 0 }.sortedWith(compareByDescending<Album> { it.playCount }.then(byName))
            RELEASE_DATE -> albums.sortedWith(compareByDescending<Album, Int?>(nullsFirst()) { it.date }.then(byName))
            FAVORITES -> albums.filter { it.isStarred }
            RANDOM -> albums.shuffled()
        }
    }
}
