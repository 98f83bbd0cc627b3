package app.renlevo.desktop.data

import app.renlevo.android.model.Exclusion
import app.renlevo.android.model.MediaCategory
import app.renlevo.android.model.QueueMode
import app.renlevo.android.model.Track
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The items kept out of a job: tracks, albums, artists or genres not reported as played, or
 * skipped by shuffle. Kept in `exclusions.json` in the data folder.
 */
class ExclusionStore(private val file: Path = DataDirectories.dataDir().resolve("exclusions.json")) {
    private val lock = Any()
    private val flow = MutableStateFlow(load())

    val exclusions: StateFlow<List<Exclusion>> = flow.asStateFlow()

    /** True when the item [key] of [category] is kept out of [mode]. */
    fun isFlagged(mode: QueueMode, category: MediaCategory, key: String): Boolean =
        flow.value.any { it.mode == mode && it.category == category && it.key == key }

    fun addExclusion(exclusion: Exclusion) = change { if (exclusion in it) it else it + exclusion }

    fun removeExclusion(exclusion: Exclusion) = change { it - exclusion }

    /** The rules as they stand now, to test tracks against. */
    fun rules(): ExclusionRules = ExclusionRules(flow.value)

    private fun change(transform: (List<Exclusion>) -> List<Exclusion>) = synchronized(lock) {
        val next = transform(flow.value)
        if (next == flow.value) return@synchronized
        flow.value = next
        runCatching {
            Files.createDirectories(file.toAbsolutePath().parent)
            val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(temp, json.encodeToString(ListSerializer(Exclusion.serializer()), next))
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { System.err.println("[RenleVo] could not save $file: ${it.message}") }
    }

    private fun load(): List<Exclusion> = runCatching {
        if (Files.exists(file)) json.decodeFromString(ListSerializer(Exclusion.serializer()), Files.readString(file)) else emptyList()
    }.getOrElse {
        System.err.println("[RenleVo] could not read $file: ${it.message}")
        emptyList()
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** A snapshot of the exclusion rules. */
class ExclusionRules(private val exclusions: List<Exclusion>) {
    /** True when a rule of [mode] names [track], its album, its artist or one of its genres. */
    fun isExcluded(track: Track, mode: QueueMode): Boolean = exclusions.any { rule ->
        rule.mode == mode && when (rule.category) {
            MediaCategory.TRACK -> rule.key == track.id
            MediaCategory.ALBUM -> rule.key == track.albumId
            MediaCategory.ARTIST -> rule.key == track.artistId || rule.key == track.albumArtistId
            MediaCategory.GENRE -> (track.genres + listOfNotNull(track.genre)).any { it.equals(rule.key, ignoreCase = true) }
        }
    }
}
