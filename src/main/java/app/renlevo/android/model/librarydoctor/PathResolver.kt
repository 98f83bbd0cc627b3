package app.renlevo.android.model.librarydoctor

/**
 * Finds the local file for a path the server reports. The server names files under its own music
 * folder ("/music/Artist/Album/01 Song.flac", or relative "Artist/Album/01 Song.flac"), which is
 * mounted elsewhere here; the longest tail of the path that exists under the library root wins.
 */
object PathResolver {
    /**
     * The local path, or null when no tail of [absolutePath] names a file under [libraryRoot].
     * Exact names are tried first (longest tail first); then the same tails with each name matched
     * ignoring case, taken only when exactly one entry of a folder matches. Paths with ".." are
     * refused.
     */
    fun resolve(
        absolutePath: String?,
        libraryRoot: String,
        fileExists: (String) -> Boolean,
        listDirectory: (String) -> List<String>?,
    ): String? {
        if (absolutePath.isNullOrBlank() || libraryRoot.isBlank()) return null
        val parts = absolutePath.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty() || parts.any { it == ".." }) return null
        val root = libraryRoot.trimEnd('/', '\\')
        for (start in parts.indices) {
            val candidate = join(root, parts.subList(start, parts.size))
            if (fileExists(candidate)) return candidate
        }
        for (start in parts.indices) {
            walkIgnoringCase(root, parts.subList(start, parts.size), listDirectory)
                ?.takeIf(fileExists)
                ?.let { return it }
        }
        return null
    }

    private fun join(root: String, names: List<String>): String =
        names.fold(root) { path, name -> "$path/$name" }

    private fun walkIgnoringCase(
        root: String,
        names: List<String>,
        listDirectory: (String) -> List<String>?,
    ): String? {
        var current = root
        for (name in names) {
            val matches = listDirectory(current)?.filter { it.equals(name, ignoreCase = true) }.orEmpty()
            // Two entries differing only in case make the match ambiguous.
            val entry = matches.singleOrNull() ?: return null
            current = "$current/$entry"
        }
        return current
    }
}
