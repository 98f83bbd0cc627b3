package app.renlevo.desktop.data

import app.renlevo.android.model.MetadataCorrection
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The metadata corrections made on this device, one per song, kept in `corrections.json` in the
 * data folder. A file that can't be read gives none; a failed write keeps the change for this run.
 */
class MetadataCorrectionStore(private val file: Path = DataDirectories.dataDir().resolve("corrections.json")) {
    private val store = JsonListFile(file, MetadataCorrection.serializer(), json)
    private val state = MutableStateFlow(store.read())

    /** The corrections, the latest last. */
    val corrections: StateFlow<List<MetadataCorrection>> = state.asStateFlow()

    /** Keeps [correction], replacing an earlier one for the same song. */
    fun submitCorrection(correction: MetadataCorrection) =
        change { list -> list.filterNot { it.id == correction.id } + correction }

    /** Forgets the correction of the song [id]. */
    fun discardCorrection(id: String) = change { list -> list.filterNot { it.id == id } }

    private fun change(transform: (List<MetadataCorrection>) -> List<MetadataCorrection>) = synchronized(this) {
        state.value = transform(state.value)
        store.write(state.value)
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }
}
