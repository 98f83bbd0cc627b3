package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Which lyrics a song gets when several sources have some. */
@Serializable
sealed class LyricsSelectionRule {
    /** The lyrics service's lyrics. */
    @Serializable
    @SerialName("provider")
    data object AlwaysUseProvider : LyricsSelectionRule()

    /** The lyrics kept with the file: embedded, or a sidecar `.lrc`. */
    @Serializable
    @SerialName("offline")
    data object AlwaysUseOffline : LyricsSelectionRule()

    /** The lyrics of one of the server's sources, by its name. */
    @Serializable
    @SerialName("backend")
    data class PreferBackendSource(val source: String) : LyricsSelectionRule()

    /** One of the lyrics streams the server sends for the song, by its index. */
    @Serializable
    @SerialName("stream")
    data class PreferSubsonicStream(val streamId: Int) : LyricsSelectionRule()
}

/** The lyrics pick for the song [trackId] ([title] by [artist]). */
@Serializable
data class LyricsTrackSelection(
    val trackId: String,
    val title: String? = null,
    val artist: String? = null,
    val rule: LyricsSelectionRule,
)

/**
 * The lyrics picks, one per song, kept in `lyrics-picks.json` in the data folder. A file that
 * can't be read gives no picks; a failed write keeps the change for this run.
 */
class LyricsSelectionStore(private val file: Path = DataDirectories.dataDir().resolve("lyrics-picks.json")) {
    private val state = MutableStateFlow(load())

    /** The picks, in the order they were made. */
    val selections: StateFlow<List<LyricsTrackSelection>> = state.asStateFlow()

    /** Keeps [selection], replacing the song's earlier pick. */
    fun put(selection: LyricsTrackSelection) = change { list -> list.filterNot { it.trackId == selection.trackId } + selection }

    /** Forgets the pick of [selection]'s song. */
    fun remove(selection: LyricsTrackSelection) = change { list -> list.filterNot { it.trackId == selection.trackId } }

    /** The pick for the song [trackId], or null. */
    fun forTrack(trackId: String): LyricsTrackSelection? = state.value.firstOrNull { it.trackId == trackId }

    private fun change(transform: (List<LyricsTrackSelection>) -> List<LyricsTrackSelection>) = synchronized(this) {
        state.value = transform(state.value)
        runCatching {
            Files.createDirectories(file.parent)
            val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(temp, json.encodeToString(serializer, state.value))
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { System.err.println("[RenleVo] could not save lyrics picks to $file: ${it.message}") }
    }

    private fun load(): List<LyricsTrackSelection> = runCatching {
        if (Files.exists(file)) json.decodeFromString(serializer, Files.readString(file)) else emptyList()
    }.getOrElse {
        System.err.println("[RenleVo] could not read $file: ${it.message}")
        emptyList()
    }

    companion object {
        /** The form of the file, and of a pick shown as text on the settings page. */
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
        private val serializer = kotlinx.serialization.builtins.ListSerializer(LyricsTrackSelection.serializer())
    }
}
