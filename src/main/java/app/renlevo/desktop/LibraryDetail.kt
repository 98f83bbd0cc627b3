package app.renlevo.desktop

/**
 * A page of the library opened from another one (an album from the Albums grid, an artist from a
 * song's menu): the screen host shows it over the destination it was opened from.
 */
sealed interface LibraryDetail {
    data class Album(val id: String) : LibraryDetail

    data class Artist(val id: String) : LibraryDetail

    data class Genre(val name: String) : LibraryDetail

    data class Playlist(val id: String) : LibraryDetail

    /** The albums the server lists under the record label [name]. */
    data class RecordLabel(val name: String) : LibraryDetail
}

/**
 * The detail pages opened on top of each other: Back leaves the top one for the page it was
 * opened from, and going to another destination forgets them all.
 */
class DetailHistory {
    private val pages = ArrayDeque<LibraryDetail>()

    /** [page] over the current one; the same page again is not stacked twice. */
    fun open(page: LibraryDetail): LibraryDetail {
        if (pages.lastOrNull() != page) pages.addLast(page)
        return page
    }

    /** Leaves the top page; the page under it, or null when the destination shows again. */
    fun back(): LibraryDetail? {
        pages.removeLastOrNull()
        return pages.lastOrNull()
    }

    val isEmpty: Boolean get() = pages.isEmpty()

    fun clear() = pages.clear()
}
