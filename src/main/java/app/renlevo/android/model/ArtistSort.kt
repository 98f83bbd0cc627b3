package app.renlevo.android.model

import java.text.Normalizer

/** The orders of the Artists and Composers pages. */
enum class ArtistSort(val label: String) {
    NAME("Name"),
    NAME_DESCENDING("Name (Z–A)"),
    MOST_ALBUMS("Most albums"),
    MOST_SONGS("Most songs");

    /** [artists] in this order; ties and unknown counts fall back to the name. */
    fun sorted(artists: List<Artist>): List<Artist> {
        val byName = Comparator<Artist> { a, b -> NameCollation.compare(a.sortKey, b.sortKey) }
        return when (this) {
            NAME -> artists.sortedWith(byName)
            NAME_DESCENDING -> artists.sortedWith(byName.reversed())
            MOST_ALBUMS -> artists.sortedWith(compareByDescending<Artist> { it.albumCount ?: 0 }.then(byName))
            MOST_SONGS -> artists.sortedWith(compareByDescending<Artist> { it.songCount ?: 0 }.then(byName))
        }
    }

    /** Whether the page groups the artists under letter headings: only in an order by name. */
    val groupsByLetter: Boolean get() = this == NAME || this == NAME_DESCENDING
}

/** The artists under one letter heading; an empty [letter] draws no heading. */
data class ArtistGroup(val letter: String, val artists: List<Artist>)

/**
 * [artists] (already in [sort]'s order) cut into runs under their letter: the first letter of the
 * sort name, accents and a leading "The " aside, with "#" for anything that does not start with a
 * letter. An order that is not by name gives one group without a heading.
 */
fun groupArtists(artists: List<Artist>, sort: ArtistSort): List<ArtistGroup> {
    if (artists.isEmpty()) return emptyList()
    if (!sort.groupsByLetter) return listOf(ArtistGroup("", artists))
    val groups = mutableListOf<ArtistGroup>()
    for (artist in artists) {
        val letter = indexLetter(artist.sortKey)
        val last = groups.lastOrNull()
        if (last != null && last.letter == letter) {
            groups[groups.lastIndex] = last.copy(artists = last.artists + artist)
        } else {
            groups += ArtistGroup(letter, listOf(artist))
        }
    }
    return groups
}

/** The index letter of [name]: "Élan" is under E, "The Cure" under C, "2Pac" under #. */
fun indexLetter(name: String): String {
    val trimmed = name.trim()
    val bare = if (trimmed.startsWith("the ", ignoreCase = true)) trimmed.substring(4).trimStart() else trimmed
    val first = Normalizer.normalize(bare.take(1), Normalizer.Form.NFD).firstOrNull() ?: return "#"
    return if (first.isLetter()) first.uppercase() else "#"
}
