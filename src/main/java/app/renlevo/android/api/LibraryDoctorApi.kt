package app.renlevo.android.api

import app.renlevo.android.model.librarydoctor.LibraryDoctorReport

/**
 * check suspends, so it must be called from a coroutine.
 */
interface LibraryDoctorApi {
    /**
     * Runs a library checkup for the given root path, scope, query and library, and returns
     * its report.
     */
    suspend fun check(
        rootPath: String?,
        scope: String,
        query: String?,
        library: Int?,
    ): LibraryDoctorReport
}
