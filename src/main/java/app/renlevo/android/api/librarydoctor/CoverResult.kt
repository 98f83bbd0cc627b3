package app.renlevo.android.api.librarydoctor

/**
 * A song file found under the library folder: its local path, its path relative to the folder
 * ('/' separators) and the names of the entries in the folder that holds it.
 */
data class CoverResult(
    val resolvedPath: String,
    val relativePath: String,
    val directoryFiles: List<String>,
)
