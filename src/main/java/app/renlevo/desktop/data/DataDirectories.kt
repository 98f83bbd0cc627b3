package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Where RenleVo keeps its files: settings, downloads, caches and logs. `RENLEVO_DATA_DIR` points
 * it elsewhere (a second account, a test); otherwise the platform's per-user data folder.
 */
object DataDirectories {
    fun dataDir(): Path =
        System.getenv("RENLEVO_DATA_DIR")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) } ?: platformDataDir()

    /** The platform's per-user data folder, whatever `RENLEVO_DATA_DIR` says. */
    fun platformDataDir(): Path {
        val home = Paths.get(System.getProperty("user.home"))
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("win") -> System.getenv("APPDATA")?.let { Paths.get(it) } ?: home.resolve("AppData/Roaming")
            os.contains("mac") -> home.resolve("Library/Application Support")
            else -> System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) } ?: home.resolve(".local/share")
        }.resolve(if (os.contains("win") || os.contains("mac")) "RenleVo" else "renlevo")
    }

    fun ensureCreated(): Path = Files.createDirectories(dataDir())
}
