package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.CoverResult
import app.renlevo.android.api.librarydoctor.LibraryDoctorApi
import app.renlevo.android.model.librarydoctor.PathResolver
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The Desktop [LibraryDoctorApi] implementation. Resolves a file path against the library under
 * [root] and reports the resolved file, its path relative to [root], and the entry names of the
 * folder that holds it.
 *
 * Folder listings are memoised per directory, so each folder is listed once per locator.
 */
class CoverFileLocator(private val root: Path) : LibraryDoctorApi {

    /** Absolute folder path → its entry names. Guarded by `synchronized`. */
    private val directoryCache = HashMap<String, List<String>>()

    override fun findCover(filePath: String): CoverResult? {
        // Null when the path can't be resolved under root. Listings made during resolving bypass
        // the cache.
        val resolvedPath = PathResolver.resolve(
            absolutePath = filePath,
            libraryRoot = root.toString(),
            fileExists = { runCatching { Files.exists(Paths.get(it)) }.getOrDefault(false) },
            listDirectory = { listEntries(Paths.get(it)) },
        )?.let { Paths.get(it) } ?: return null
        // A path with no parent has no folder to list.
        val directory = resolvedPath.parent ?: return null

        val directoryFiles = synchronized(directoryCache) {
            // A folder that can't be listed is cached as empty, so later calls for it never retry
            // the listing.
            directoryCache.getOrPut(directory.toString()) { listEntries(directory) ?: emptyList() }
        }

        return CoverResult(
            resolvedPath.toString(),
            LibraryScanner.relativePath(resolvedPath, root),
            directoryFiles,
        )
    }

    /** The entry names directly under [directory], or null when it can't be listed. */
    private fun listEntries(directory: Path): List<String>? = runCatching {
        // Files.list keeps the directory open until the stream closes; use closes it.
        Files.list(directory).use { stream ->
            stream.map { it.fileName.toString() }.toList()
        }
    }.getOrNull()
}
