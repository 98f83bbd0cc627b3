package app.renlevo.android.model.librarydoctor

/** The checks the Library Doctor runs over the songs of the music folder. */
enum class LibraryDoctorCheck(val title: String) {
    /** Songs of one folder and one album name that the server lists as several albums. */
    SPLIT_ALBUMS("Split album"),

    /** Songs of one album carrying different embedded pictures, or some carrying none. */
    MIXED_COVERS("Mixed covers"),

    /** An album folder without a cover, folder or front image file. */
    MISSING_COVER("No cover image"),
}

/**
 * What one check found about one album. [albumIds] are the server albums it concerns (several for
 * a split album), [trackIds] the songs, [recordingIds] their MusicBrainz recording ids and
 * [folder] the album folder relative to the music folder.
 */
data class LibraryDoctorFinding(
    val id: String,
    val check: LibraryDoctorCheck,
    val name: String,
    val artist: String,
    val albumIds: List<String>,
    val artistId: String? = null,
    val trackIds: List<String> = emptyList(),
    val recordingIds: List<String> = emptyList(),
    val folder: String? = null,
) {
    /** The album name the report lists the finding under. */
    fun displayName(): String = name
}

/** One line of the Library Doctor's report. */
class LibraryDoctorRow(private val finding: LibraryDoctorFinding) {
    fun item(): LibraryDoctorFinding = finding
}

/** The sentence that explains a finding. */
object FindingReasons {
    fun describe(finding: LibraryDoctorFinding): String = when (finding.check) {
        LibraryDoctorCheck.SPLIT_ALBUMS ->
            "Your server lists the songs of this album as ${finding.albumIds.size} albums, because their " +
                "album tags differ. Writing the same album tags into every song joins them again."
        LibraryDoctorCheck.MIXED_COVERS ->
            "The songs of this album carry different cover pictures, or some carry none. Writing the " +
                "most common picture into the others makes them match."
        LibraryDoctorCheck.MISSING_COVER ->
            "The album folder has no cover image file (cover, folder or front). Adding one helps players " +
                "that read covers from the folder."
    }
}

/** When the Library Doctor's marks show on album pages and covers. */
object LibraryDoctorPolicy {
    /** Album-page notes need the unlock and the option turned on. */
    fun isActive(unlocked: Boolean, showAlbumNotes: Boolean): Boolean = unlocked && showAlbumNotes

    /** Cover badges need the unlock and the option turned on. */
    fun showsCoverBadges(unlocked: Boolean, showCoverBadges: Boolean): Boolean = unlocked && showCoverBadges
}
