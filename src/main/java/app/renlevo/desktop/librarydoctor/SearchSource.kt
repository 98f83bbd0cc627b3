/*
 * Defines the two musicbrainz.org queries LookupService makes: one release by id, and a limited
 * search by title and artist.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease

/**
 * What the Library Doctor asks musicbrainz.org.
 */
interface SearchSource {
    suspend fun findRelease(mbid: String): LibraryDoctorRelease
    suspend fun searchReleases(
        releaseTitle: String,
        artistName: String,
        limit: Int
    ): List<LibraryDoctorRelease>
}
