package app.renlevo.android.api.librarydoctor

import kotlinx.serialization.Serializable

/** An album or artist the Library Doctor leaves out: its server id, its name and a detail line. */
@Serializable
data class LibraryDoctorIgnoredItem(
    val id: String,
    val name: String,
    val detail: String = "",
)

/** The albums and artists the Library Doctor leaves out of its checks. */
@Serializable
data class LibraryDoctorLookup(
    val ignoredAlbums: List<LibraryDoctorIgnoredItem> = emptyList(),
    val ignoredArtists: List<LibraryDoctorIgnoredItem> = emptyList(),
) {
    fun isIgnored(albumId: String): Boolean = ignoredAlbums.any { it.id == albumId }

    fun isArtistIgnored(artistId: String): Boolean = ignoredArtists.any { it.id == artistId }
}
