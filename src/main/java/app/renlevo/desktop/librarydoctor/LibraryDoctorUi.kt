package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck

/** Which screen is shown and what it has been filtered or focused to. */
data class LibraryDoctorUi(
    val isOpen: Boolean = false,
    val selectedCheck: LibraryDoctorCheck = LibraryDoctorCheck.SPLIT_ALBUMS,
    val showsLyrics: Boolean = false,
    val focusedAlbumId: String? = null,
    val showsOptions: Boolean = false,
    val showsHistory: Boolean = false,
    val openToken: Long = 0
)
