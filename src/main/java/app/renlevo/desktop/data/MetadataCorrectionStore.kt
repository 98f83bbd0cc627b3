package app.renlevo.desktop.data

import app.renlevo.android.model.MetadataCorrection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The metadata corrections made on this device, one per song, kept in `corrections.json` in the
 * data folder. A file that can't be read gives none; a failed write keeps the change for this run.
 */
class MetadataCorrectionStore(private val file: Path = DataDirectories.dataDir().resolve("corrections.json")) {
    private val state = MutableStateFlow(load())

    /** The corrections, the latest last. */
    val corrections: StateFlow<List<MetadataCorrection>> = state.asStateFlow()

    /** Keeps [correction], replacing an earlier one for the same song. */
    fun submitCorrection(correction: MetadataCorrection) =
        change { list -> list.filterNot { it.id == correction.id } + correction }

    /** Forgets the correction of the song [id]. */
    fun discardCorrection(id: String) = change { list -> list.filterNot { it.id == id } }

    private fun change(transform: (List<MetadataCorrection>) -> List<MetadataCorrection>) = synchronized(this) {
        state.value = transform(state.value)
        runCatching {
            Files.createDirectories(file.parent)
            val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(temp, json.encodeToString(serializer, state.value))
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { System.err.println("[RenleVo] could not save corrections to $file: ${it.message}") }
    }

    private fun load(): List<MetadataCorrection> = runCatching {
        if (Files.exists(file)) json.decodeFromString(serializer, Files.readString(file)) else emptyList()
    }.getOrElse {
        System.err.println("[RenleVo] could not read $file: ${it.message}")
        emptyList()
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
        val serializer = ListSerializer(MetadataCorrection.serializer())
    }
}
