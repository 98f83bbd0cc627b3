package app.renlevo.android.model

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/** A song from the listening history that a "because you listened" shelf can start from. */
data class SeedSong(
    val id: String?,
    val title: String,
    val artistId: String?,
    val artistName: String?,
    val playCount: Int,
)

/** Why a home section is hidden. */
enum class SectionBadge {
    LOOKUP_FAILED,
    NO_ARTIST_NAME,
    NO_HISTORY,
    NO_SIMILAR_IN_LIBRARY,
}

/** How a home section's items are ordered. */
enum class SortOrder {
    MOST_PLAYED,
    RECENTLY_PLAYED,
    RECENTLY_ADDED,
    RANDOM,
    STARRED,
    RELEASE_DATE,
}

/** Compares names the way people read them: case and accents aside, "The" ignored, no name last. */
object NameCollation {
    private val collator: Collator = Collator.getInstance(Locale.ROOT).apply { strength = Collator.PRIMARY }

    fun compare(left: String?, right: String?): Int = when {
        left == null && right == null -> 0
        left == null -> 1
        right == null -> -1
        else -> collator.compare(stripArticle(left), stripArticle(right))
    }

    private fun stripArticle(name: String): String = name.trim().removePrefix("The ").removePrefix("the ")
}

object AlbumOrdering {
    /** By artist, then oldest first, then by name. */
    fun byArtistYear(albums: List<Album>): List<Album> = albums.sortedWith(
        Comparator<Album> { a, b -> NameCollation.compare(a.artist, b.artist) }
            .thenBy { it.year ?: Int.MAX_VALUE }
            .thenComparator { a, b -> NameCollation.compare(a.sortKey, b.sortKey) },
    )
}

/** Matches artist names that are written differently. */
object ArtistMatcher {
    private val separators = Regex("""\s+(?:feat\.?|ft\.?|featuring|&|and|x|with)\s+|\s*[,;/]\s*""", RegexOption.IGNORE_CASE)

    /** [query] itself, then each artist it credits ("A feat. B" gives A and B). */
    fun candidateNames(query: String): List<String> =
        (listOf(query.trim()) + query.split(separators).map { it.trim() })
            .filter { it.isNotEmpty() }
            .distinctBy { normalize(it) }

    /** True when the names differ only in case, accents, punctuation or a leading "The". */
    fun matches(left: String, right: String): Boolean = normalize(left).isNotEmpty() && normalize(left) == normalize(right)

    private fun normalize(name: String): String =
        Normalizer.normalize(name.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("""\p{M}+"""), "")
            .removePrefix("the ")
            .replace(Regex("""[^\p{L}\p{N}]+"""), "")
}
