package app.renlevo.desktop.scenes

import app.renlevo.android.model.Genre
import app.renlevo.android.model.GenreCategory

// The counts and filters the browsing pages (artists, genres) show.

/** "1 song" / "1,234 songs"; null for an unknown or zero count. */
private fun countLabel(count: Int?, one: String, many: String): String? = when {
    count == null || count <= 0 -> null
    count == 1 -> "1 $one"
    else -> "%,d $many".format(count)
}

/** The count chips of a genre's songs heading. */
internal object CountLabels {
    fun songs(count: Int?): String? = countLabel(count, "song", "songs")

    fun albums(count: Int?): String? = countLabel(count, "album", "albums")
}

/** The album count under an artist tile; empty when the server gave none. */
internal object LibraryFormat {
    fun albumCount(count: Int?): String = countLabel(count, "album", "albums").orEmpty()
}

/** The Genres page's filter box and order. */
internal object GenreGrouping {
    /** The genres whose name contains [search] (all of them for a blank one), in [category]'s order. */
    fun filter(genres: List<Genre>, search: String, category: GenreCategory): List<Genre> =
        category.sorted(if (search.isBlank()) genres else genres.filter { matchesAny(search, it.name) })

    /** The song count under a genre tile; null leaves the line out. */
    fun songCountLabel(count: Int?): String? = countLabel(count, "song", "songs")
}
