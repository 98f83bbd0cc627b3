package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorScope
import app.renlevo.android.api.librarydoctor.LibraryDoctorStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the library folder stored for the currently bound track and publishes it as a state flow,
 * while delegating persistence to the shared [LibraryDoctorStore].
 * [onChange] runs after the folder was chosen or forgotten.
 */
class LibraryRepository(
    private val libraryApi: LibraryDoctorStore,
    private val onChange: () -> Unit = {},
) {
    companion object {
        /** Persistence key for the library root selected for a track. */
        fun buildKey(
            serverUrl: String,
            scope: String,
        ): String = "renlevo.metadataPush.libraryRoot." + LibraryDoctorScope.key(serverUrl, scope)
    }

    private val pathState = MutableStateFlow<String?>(null)

    /** Stored library path for the currently bound track, if any. */
    val folderPath: StateFlow<String?> = pathState.asStateFlow()

    /** Whether a track is currently bound via [loadForServer]. */
    var active: Boolean = false
        private set

    private var rootKey: String? = null

    @Synchronized
    fun loadForServer(serverUrl: String, scope: String) {
        val key = buildKey(serverUrl, scope)
        // active turns on even when the key is unchanged. The same key then skips re-reading,
        // keeping the current published path.
        active = true
        if (key == rootKey) return
        rootKey = key
        // A blank stored value is published as null.
        pathState.value = libraryApi.read(key)?.takeIf { it.isNotBlank() }
    }

    @Synchronized
    fun clear() {
        rootKey = null
        active = false
        pathState.value = null
    }

    @Synchronized
    fun saveFolder(folder: Path) {
        // Without a bound track there is no key, so nothing is persisted.
        val key = rootKey ?: return
        // The path is stored absolute and normalized, so relative input resolves against the
        // current working directory.
        val path = folder.toAbsolutePath().normalize().toString()
        libraryApi.write(key, path)
        pathState.value = path
        onChange()
    }

    @Synchronized
    fun removeFolder() {
        val key = rootKey ?: return
        libraryApi.write(key, null)
        pathState.value = null
        onChange()
    }

    /** Returns the stored path when it is an existing directory, otherwise `null`. */
    suspend fun resolveDirectory(): Path? {
        val raw = pathState.value ?: return null
        // The filesystem check runs on the IO dispatcher. A malformed path string yields null
        // instead of throwing.
        return withContext(Dispatchers.IO) {
            runCatching { Paths.get(raw) }.getOrNull()?.takeIf { Files.isDirectory(it) }
        }
    }
}
