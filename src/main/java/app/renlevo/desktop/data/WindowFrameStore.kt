package app.renlevo.desktop.data

import java.nio.file.Files
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The main window's last position and size, in dp. */
@Serializable
data class WindowFrame(val x: Float, val y: Float, val width: Float, val height: Float)

/** Keeps the main window's frame in window.json in the data folder, so the next start restores it. */
class WindowFrameStore {
    private fun file() = DataDirectories.dataDir().resolve("window.json")

    /** The saved frame; null when none was saved or the file can't be read. */
    fun load(): WindowFrame? = runCatching {
        Json.decodeFromString(WindowFrame.serializer(), Files.readString(file()))
    }.getOrNull()

    /** Saves [frame]; a failure is reported on stderr and otherwise ignored. */
    fun save(frame: WindowFrame) {
        runCatching {
            Files.createDirectories(file().parent)
            Files.writeString(file(), Json.encodeToString(WindowFrame.serializer(), frame))
        }.onFailure { System.err.println("[RenleVo] could not save the window frame: ${it.message}") }
    }
}
