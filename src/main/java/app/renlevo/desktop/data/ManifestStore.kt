package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Reads and writes small index files whole, so a crash never leaves half a file. */
object ManifestStore {
    /** The file's text, or null when there is no file. */
    fun readText(path: Path): String? = if (Files.exists(path)) Files.readString(path) else null

    /** Writes [text] beside [path] and moves it into place in one step. */
    fun writeAtomic(path: Path, text: String) {
        val temp = path.resolveSibling("${path.fileName}.tmp")
        Files.writeString(temp, text)
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
