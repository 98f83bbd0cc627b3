package app.renlevo.android.model.librarydoctor

/** The outcome of one library check: the folder it read and how many songs it found wanting. */
data class LibraryDoctorReport(val rootPath: String?, val checked: Int, val findings: Int)
