package app.renlevo.android.api.librarydoctor

/**
 * findCover reads the local file system, so it must not be called on a UI thread.
 */
interface LibraryDoctorApi {
    /**
     * Resolves the song at the given file path against the library folder and returns where it
     * lies and what else its folder holds; null when it can't be found there.
     */
    fun findCover(filePath: String): CoverResult?
}
