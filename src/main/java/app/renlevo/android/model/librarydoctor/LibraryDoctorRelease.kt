package app.renlevo.android.model.librarydoctor

/** A release on musicbrainz.org: its id (MBID), title, credited artist, date and country. */
data class LibraryDoctorRelease(
    val id: String,
    val title: String,
    val artist: String,
    val date: String? = null,
    val country: String? = null,
    val trackCount: Int? = null,
)

/** What the Library Doctor asks musicbrainz.org about a finding. */
object LibraryDoctorQueries {
    private val mbid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    private val featuring = Regex("\\s+(?:feat\\.?|ft\\.|featuring|&|and|with|x)\\s+|\\s*[,;/]\\s*", RegexOption.IGNORE_CASE)

    /** The finding's well-formed recording ids, lowercased, each once, in order. */
    fun recordingIds(finding: LibraryDoctorFinding): List<String> =
        finding.recordingIds.map { it.trim().lowercase() }.filter { mbid.matches(it) }.distinct()

    /**
     * The names to search the artist by, in order: as given, without a leading "The ", and the
     * first name of a credit that joins several ("A feat. B", "A & B", "A, B"). A blank artist
     * gives one empty name, so the search goes by the title alone.
     */
    fun artistVariants(artist: String): List<String> {
        val name = artist.trim()
        if (name.isEmpty()) return listOf("")
        val first = name.split(featuring).first().trim()
        return listOf(name, name.removePrefix("The ").removePrefix("the "), first)
            .filter { it.isNotBlank() }
            .distinct()
    }
}
