package app.renlevo.desktop.data

import java.nio.file.Path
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
    private val store = JsonListFile(file, LyricsTrackSelection.serializer(), json)
    private val state = MutableStateFlow(store.read())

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
        store.write(state.value)
    }

    companion object {
        /** The form of the file, and of a pick shown as text on the settings page. */
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }
}
