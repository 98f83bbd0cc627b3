package app.renlevo.android.model

/** Why a scan of releases came back short. */
enum class LoadFailure {
    /** Some releases could not be loaded; the rest are shown. */
    SOME_COULD_NOT_BE_READ,

    /** Releases were found but not one of them could be loaded. */
    NOTHING_COULD_BE_READ,
}

/**
 * The recent singles: the songs of the newest releases that hold one or two songs, newest release
 * first. [candidates] singles were found among the releases scanned, [failed] of them did not
 * load; [limited] says the scan stopped at its cap while more releases exist.
 */
class SinglesResult(
    private val singles: List<Track>,
    private val candidates: Int,
    private val failed: Int,
    private val limited: Boolean,
) {
    fun tracks(): List<Track> = singles

    fun failedCount(): Int = failed

    fun isLimited(): Boolean = limited

    /** Null when every single loaded. */
    fun status(): LoadFailure? = when {
        failed == 0 -> null
        failed >= candidates -> LoadFailure.NOTHING_COULD_BE_READ
        else -> LoadFailure.SOME_COULD_NOT_BE_READ
    }

    companion object {
        /** A release counts as a single with one or two songs. */
        fun isSingle(album: Album): Boolean = (album.songCount ?: 0) in 1..2
    }
}
