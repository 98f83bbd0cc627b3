package app.renlevo.android.api.librarydoctor

/**
 * The counts of a lyrics check. [remaining] songs were not looked up on lrclib.net because the
 * run was [stopped] before the end.
 */
data class LibraryDoctorSummary(
    val checked: Int,
    val withLyrics: Int,
    val notFound: Int,
    val foundByServer: Int,
    val remaining: Int,
    val stopped: Boolean,
)
