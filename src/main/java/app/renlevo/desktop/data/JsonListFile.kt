package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A list of [T] kept as JSON in [file], read whole and written whole through a temporary file, so
 * a write cut short leaves the list before it. A file that can't be read gives an empty list; a
 * failed write is logged and leaves the file as it was.
 */
class JsonListFile<T>(private val file: Path, element: KSerializer<T>, private val json: Json = Json { ignoreUnknownKeys = true }) {
    private val serializer = ListSerializer(element)

    fun read(): List<T> = runCatching {
        if (Files.exists(file)) json.decodeFromString(serializer, Files.readString(file)) else emptyList()
    }.getOrElse {
        System.err.println("[RenleVo] could not read $file: ${it.message}")
        emptyList()
    }

    fun write(list: List<T>) {
        runCatching {
            Files.createDirectories(file.toAbsolutePath().parent)
            ManifestStore.writeAtomic(file, json.encodeToString(serializer, list))
        }.onFailure { System.err.println("[RenleVo] could not save $file: ${it.message}") }
    }
}
