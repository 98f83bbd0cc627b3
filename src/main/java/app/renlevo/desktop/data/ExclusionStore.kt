package app.renlevo.desktop.data

import app.renlevo.android.model.Exclusion
import app.renlevo.android.model.MediaCategory
import app.renlevo.android.model.QueueMode
import app.renlevo.android.model.Track
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The items kept out of a job: tracks, albums, artists or genres not reported as played, or
 * skipped by shuffle. Kept in `exclusions.json` in the data folder.
 */
class ExclusionStore(private val file: Path = DataDirectories.dataDir().resolve("exclusions.json")) {
    private val store = JsonListFile(file, Exclusion.serializer())
    private val lock = Any()
    private val flow = MutableStateFlow(store.read())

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
        store.write(next)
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
