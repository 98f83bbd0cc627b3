package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorStore
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The Library Doctor's own settings: the music folder chosen per server, the options and the
 * ignore lists, as string values by key in a JSON file (`LibraryDoctor/settings.json`).
 */
class ServerConfigStore(private val file: Path) : LibraryDoctorStore {
    private val values = MutableStateFlow(load())

    /** Every stored value by key. */
    val state: StateFlow<Map<String, String?>> = values.asStateFlow()

    override fun read(key: String): String? = values.value[key]

    @Synchronized
    override fun write(key: String, value: String?) {
        values.update { if (value == null) it - key else it + (key to value) }
        save(values.value)
    }

    fun setBoolean(key: String, value: Boolean) = write(key, value.toString())

    private fun load(): Map<String, String?> = runCatching {
        if (!Files.exists(file)) emptyMap() else json.decodeFromString(serializer, Files.readString(file))
    }.getOrDefault(emptyMap())

    private fun save(map: Map<String, String?>) {
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val temp = file.resolveSibling(".${file.fileName}.tmp")
        Files.writeString(temp, json.encodeToString(serializer, map.filterValues { it != null }.mapValues { it.value!! }))
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        const val SHOW_ALBUM_NOTES = "renlevo.libraryDoctor.showAlbumNotes"
        const val SHOW_COVER_BADGES = "renlevo.libraryDoctor.showCoverBadges"
        const val SHOW_IN_SIDEBAR = "renlevo.libraryDoctor.showInSidebar"
        const val IGNORED = "renlevo.libraryDoctor.ignored"

        private val json = Json { prettyPrint = true }
        private val serializer = MapSerializer(String.serializer(), String.serializer())

        /** The note at the top of an album page; on unless turned off. */
        fun showAlbumNotes(values: Map<String, String?>): Boolean = values[SHOW_ALBUM_NOTES]?.toBooleanStrictOrNull() ?: true

        /** The badge on the cover of an album the last check named; off unless turned on. */
        fun showCoverBadges(values: Map<String, String?>): Boolean = values[SHOW_COVER_BADGES]?.toBooleanStrictOrNull() ?: false

        /** The Library Doctor row in the sidebar; shown unless hidden. */
        fun showInSidebar(values: Map<String, String?>): Boolean = values[SHOW_IN_SIDEBAR]?.toBooleanStrictOrNull() ?: true
    }
}
