package app.renlevo.android.model

/** The order of an artist's albums on its page and in its "All Songs". */
enum class ArtistAlbumSort(val label: String) {
    NEWEST("Newest first"),
    OLDEST("Oldest first"),
    NAME("Name");

    /** [albums] in this order; albums without a year go last, ties by name. */
    fun sorted(albums: List<Album>): List<Album> {
        val byName = Comparator<Album> { a, b -> NameCollation.compare(a.sortKey, b.sortKey) }
        val released = { album: Album -> album.date ?: album.year?.let { it * 10_000 } }
        return when (this) {
            NEWEST -> albums.sortedWith(compareBy<Album, Int?>(nullsLast(reverseOrder())) { released(it) }.then(byName))
            OLDEST -> albums.sortedWith(compareBy<Album, Int?>(nullsLast()) { released(it) }.then(byName))
            NAME -> albums.sortedWith(byName)
        }
    }
}
